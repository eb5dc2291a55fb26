/*
 * Contact and device details sent with support and firmware error reports.
 */
package com.obtenor.selene.model.support

data class SupportMetadata(
        val email: String,
        val appVersion: String,
        val lastKnownFirmwareVersion: String?,
        val deviceName: String?)
