/*
 * Carries a firmware version, its download URL, MD5 and SHA-256 checksums, and a
 * force_if_less_than version string.
 */
package com.obtenor.selene.model.fwupdate

data class FirmwareResponse(
        val version: String,
        val url: String,
        val md5sum: String,
        val sha256sum: String,
        val force_if_less_than: String
)
