/*
 * Checks a device-info response before a firmware update and returns the first failing condition.
 * The order is SD presence, SD support, battery level, then free storage. None means every check
 * passed.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.proto.RyloMessage

class FWUpdateUtil {
    enum class FWPreflightError {
        None,
        LowBattery,
        LowStorage,
        NoSD,
        UnsupSD,
    }

    companion object {
        private const val FIRMWARE_SD_CARD_SIZE_REQUIREMENT_MB = 50
        private const val FIRMWARE_BATTERY_LEVEL_REQUIREMENT = 30

        fun checkFWUpdatePreflight(deviceInfo: RyloMessage.DeviceInfoResponse): FWPreflightError {
            if (deviceInfo.sdState == RyloMessage.SdState.SD_CARD_NOT_PRESENT) {
                return FWPreflightError.NoSD
            }
            // Any SD state other than present or not present counts as unsupported.
            if (deviceInfo.sdState != RyloMessage.SdState.SD_CARD_PRESENT) {
                return FWPreflightError.UnsupSD
            }
            // Battery must be at least 30, so a level of exactly 30 passes.
            if (deviceInfo.batteryLevel < FIRMWARE_BATTERY_LEVEL_REQUIREMENT) {
                return FWPreflightError.LowBattery
            }
            // free storage scaled to megabytes
            if ((deviceInfo.totalStorage - deviceInfo.usedStorage) / 1_000_000.0 < FIRMWARE_SD_CARD_SIZE_REQUIREMENT_MB) {
                // For example, 40,000,000 free bytes gives 40.0, which is below 50, so the result
                // is LowStorage. 80,000,000 free bytes gives 80.0, which passes.
                return FWPreflightError.LowStorage
            }
            return FWPreflightError.None;
        }
    }
}
