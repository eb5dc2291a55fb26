/*
 * Suspending shortcut that calls Analytics.BLEFirmwareUpdateEvent with true.
 */
package com.obtenor.selene.ui

import com.obtenor.selene.util.Analytics

suspend fun bleFirmwareUpdateOn() = Analytics.BLEFirmwareUpdateEvent(true)
