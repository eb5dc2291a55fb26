/*
 * Suspending shortcut that calls Analytics.BLEFirmwareUpdateEvent with false.
 */
package com.obtenor.selene.ui

import com.obtenor.selene.util.Analytics

suspend fun bleFirmwareUpdateOff() = Analytics.BLEFirmwareUpdateEvent(false)
