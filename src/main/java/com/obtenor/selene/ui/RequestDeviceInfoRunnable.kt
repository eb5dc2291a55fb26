/*
 * Applies a device-info reply to the main screen on the main thread. It converts storage to
 * gigabytes, pushes status and settings into the view, replaces the presenter's
 * AdjustableSettingsState and flags problem SD states. Only a new connection with a known device
 * type logs the connection. USB connections then also check for low storage and offer firmware
 * updates. They also start a coroutine in the presenter's scope that fetches newer SDDelay
 * parameters and pushes them to the camera.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.selene.api.APIUtils
import com.obtenor.selene.device.fwupdate.FirmwareOTAManager
import com.obtenor.selene.net.ota_schmoo.SDDelayApi
import com.obtenor.selene.util.FirmwareVersion
import com.obtenor.selene.util.InternalBooleanSetting
import com.obtenor.selene.util.InternalSettings

import kotlinx.coroutines.launch

internal class RequestDeviceInfoRunnable(private val handler: RequestDeviceInfoHandler,
                                         private val response: RyloMessage.Message) : Runnable {
    override fun run() {
        val deviceInfoResponse = response.deviceInfoResponse
        handler.presenter.logger.i("connected to Rylo: $deviceInfoResponse")

        // Byte counts become decimal gigabytes as Float, so 64,000,000,000 bytes gives 64.0. Both
        // values feed setRyloInfo and the low-storage ratio below.
        val usedStorage = (deviceInfoResponse.usedStorage / 1e9).toFloat()
        val totalStorage = (deviceInfoResponse.totalStorage / 1e9).toFloat()

        handler.presenter.view?.setRyloInfo(
                deviceInfoResponse.isRecording,
                deviceInfoResponse.isSdFormattable,
                deviceInfoResponse.sdState,
                deviceInfoResponse.batteryLevel, usedStorage, totalStorage,
                deviceInfoResponse.fwVersion, deviceInfoResponse.serialNumber
        )

        handler.presenter.view?.storeLastKnownDeviceInfo(deviceInfoResponse.fwVersion, deviceInfoResponse.serialNumber)

        val buzzerState = if (deviceInfoResponse.buzzerEnabled) {
            RyloMessage.SetBuzzerState.BuzzerState.BUZZER_ENABLE
        } else {
            RyloMessage.SetBuzzerState.BuzzerState.BUZZER_DISABLE
        }

        val vibeState = if (deviceInfoResponse.vibeEnabled) {
            RyloMessage.SetVibeState.VibeState.VIBE_ENABLE
        } else {
            RyloMessage.SetVibeState.VibeState.VIBE_DISABLE
        }

        val photoTimer = com.obtenor.androidcommons.util.Time.initWithSeconds(
                deviceInfoResponse.currentPhotoDelaySeconds)

        // Replaces the presenter's whole settings snapshot with the camera's reported values, so
        // it matches the controls set on the view just below.
        handler.presenter.adjustableSettingsState = MainPresenter.AdjustableSettingsState(
                deviceInfoResponse.qualitySetting,
                deviceInfoResponse.videoBitrate,
                buzzerState,
                vibeState,
                photoTimer)

        handler.presenter.view?.setRyloQuality(deviceInfoResponse.qualitySetting)
        handler.presenter.view?.setRyloSounds(deviceInfoResponse.buzzerEnabled)
        handler.presenter.view?.setRyloVibration(deviceInfoResponse.vibeEnabled)
        handler.presenter.view?.setPhotoTimer(photoTimer)

        var isUnsupportedSD = false
        // Every listed state, including SD_CARD_UNKNOWN, counts as unsupported. Any state not
        // listed leaves the flag false.
        when (deviceInfoResponse.sdState) {
            RyloMessage.SdState.SD_CARD_UNKNOWN,
            RyloMessage.SdState.SD_CARD_SLOW_ERROR,
            RyloMessage.SdState.SD_CARD_UNSUPPORTED_ERROR,
            RyloMessage.SdState.SD_CARD_BAD_SD_ERROR,
            RyloMessage.SdState.SD_CARD_FS_ERROR,
            RyloMessage.SdState.SD_CARD_UNKNOWN_ERROR -> {
                isUnsupportedSD = true
            }
            else -> { /* Do nothing */
            }
        }

        handler.presenter.view?.setIsUnsupSD(isUnsupportedSD)

        val deviceType = RyloDevice.getCurrentDeviceType()
        // Don't log if we're not a new connection.
        if (handler.isNewConnection && deviceType != null) {
            handler.presenter.logRyloConnected(deviceType, deviceInfoResponse)

            // The storage, firmware and SDDelay checks run only for USB connections. Other
            // accessory types stop after the connection is logged.
            if (deviceType == RyloAccessory.AccessoryType.USB) {
                // If Rylo is low capacity notify the user
                if (usedStorage / totalStorage > 0.95f) {
                    // Shown when more than 95% of storage is used, so 61 of 64 GB gives about
                    // 0.953. If the total is zero, zero used yields NaN, which fails the test, and
                    // any other amount yields infinity, which passes.
                    handler.presenter.view?.showOnRyloLowStorage()
                }

                val availableFwVersion = FirmwareOTAManager.getAvailableFirmwareVersion(handler.presenter.context)
                // The ordering of FirmwareVersion decides whether the version FirmwareOTAManager
                // offers is newer than the camera's fwVersion.
                val availableHasNewFw = availableFwVersion > FirmwareVersion(deviceInfoResponse.fwVersion)

                val internalPromptUpdate = InternalSettings.getInternalSettingsBoolean(
                    handler.presenter.context, InternalBooleanSetting.AlwaysPromptFWUpdate)

                // The internal AlwaysPromptFWUpdate setting forces both the update-available
                // indicator and the nag dialog, even when no newer firmware exists.
                if (availableHasNewFw || internalPromptUpdate)
                {
                    handler.presenter.view?.showFirmwareUpdateAvailable()

                    val fwPreflightError = FWUpdateUtil.checkFWUpdatePreflight(deviceInfoResponse)

                    // The nag needs a preflight result of None plus FirmwareOTAManager's approval
                    // for this camera version. A failed preflight still leaves the
                    // update-available indicator shown above.
                    val shouldNag = fwPreflightError == FWUpdateUtil.FWPreflightError.None &&
                            FirmwareOTAManager.shouldNagAboutUpdate(handler.presenter.context, FirmwareVersion(deviceInfoResponse.fwVersion))
                    if (shouldNag || internalPromptUpdate) {
                        handler.presenter.view?.showFirmwareUpdateNagDialog()
                    }
                }
                else {
                    // Show Firmware Update nag if we have a BLE-only update available
                    if (deviceInfoResponse.bleStatusValue == 2 &&
                            !FirmwareOTAManager.isBLEAttemptsExceeded(handler.presenter.context, deviceInfoResponse.fwVersion, deviceInfoResponse.serialNumber)) {
                        // This needs bleStatusValue equal to 2 and BLE attempts not yet exceeded
                        // for this firmware version and serial number.
                        handler.presenter.view?.showBLEFirmwareUpdateAvailable()
                    }
                }

                // Check for updated SDDelay param.bin.zip file. If available, download and
                //  push to Rylo.
                handler.presenter.launch {
                    val sdDelayParams: SDDelayApi.Companion.SDDelayParams? =
                            APIUtils.await(SDDelayApi.getSDDelayParams())

                    handler.presenter.logger.w("Current SDParamsVersion: "
                            + deviceInfoResponse.sdParamsVersion)

                    // Stops when the server returns no parameters or the camera's sdParamsVersion
                    // is already equal or higher. For example, camera 3 against server 4 proceeds,
                    // while 4 against 4 stops.
                    if (sdDelayParams == null || (deviceInfoResponse.sdParamsVersion
                                    >= sdDelayParams.version)) {
                        return@launch
                    }

                    handler.presenter.logger.w("Downloaded SDParamsVersion: "
                            + sdDelayParams.version)

                    // The zip is fetched and awaited inside the coroutine, so the push runs only
                    // after the binary data has arrived.
                    val sdDelayBinData = SDDelayApi.getSDDelayBinFromZipUrl(sdDelayParams)
                            .await()
                    SDDelayApi.pushSDDelayToCamera(sdDelayBinData, sdDelayParams)
                }
            }
        }
    }
}
