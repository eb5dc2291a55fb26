/*
 * Builds a connected-device analytics event from the firmware version and battery level in the
 * device info plus the given SD size, speed and quality, passing null for four slots.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.selene.util.Analytics

fun logRyloConnected(
    source: String,
    deviceInfo: RyloMessage.DeviceInfoResponse,
    sdSize: Int,
    sdSpeed: Int,
    qualityString: String) =
        Analytics.RyloConnectedEvent(
                source,
                deviceInfo.fwVersion,
                sdSize,
                sdSpeed,
                null,
                null,
                qualityString,
                deviceInfo.batteryLevel,
                null,
                null)
