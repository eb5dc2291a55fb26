/*
 * Returns a new BLE firmware-update analytics event whose argument is false.
 */
package com.obtenor.selene.ui

import com.obtenor.selene.util.Analytics

fun onDeviceConnected() = Analytics.BLEFirmwareUpdateEvent(false)
