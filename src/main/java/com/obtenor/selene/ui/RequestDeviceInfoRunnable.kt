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

internal class RequestDeviceInfoRunnable(private val outer: RequestDeviceInfoHandler,
                                         private val response: RyloMessage.Message) : Runnable {
    override fun run() {
        val deviceInfoResponse = response.deviceInfoResponse
        outer.presenter.logger.i("connected to Rylo: $deviceInfoResponse")

        // Divides raw counts by 1e9, so 64,000,000,000 becomes 64.0. The ratio below uses these
        // scaled floats.
        val usedStorage = (deviceInfoResponse.usedStorage / 1e9).toFloat()
        val totalStorage = (deviceInfoResponse.totalStorage / 1e9).toFloat()

        outer.presenter.view?.setRyloInfo(
                deviceInfoResponse.isRecording,
                deviceInfoResponse.isSdFormattable,
                deviceInfoResponse.sdState,
                deviceInfoResponse.batteryLevel, usedStorage, totalStorage,
                deviceInfoResponse.fwVersion, deviceInfoResponse.serialNumber
        )

        outer.presenter.view?.storeLastKnownDeviceInfo(deviceInfoResponse.fwVersion, deviceInfoResponse.serialNumber)

        // The settings state stores enum values, so the reported booleans are mapped before the
        // snapshot is built.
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

        // Replaces the presenter's snapshot with the device's values, so later toggles compare
        // against what the device actually has.
        outer.presenter.adjustableSettingsState = MainPresenter.AdjustableSettingsState(
                deviceInfoResponse.qualitySetting,
                deviceInfoResponse.videoBitrate,
                buzzerState,
                vibeState,
                photoTimer)

        outer.presenter.view?.setRyloQuality(deviceInfoResponse.qualitySetting)
        outer.presenter.view?.setRyloSounds(deviceInfoResponse.buzzerEnabled)
        outer.presenter.view?.setRyloVibration(deviceInfoResponse.vibeEnabled)
        outer.presenter.view?.setPhotoTimer(photoTimer)

        var isUnsupportedSD = false
        // The unknown state and every listed error count as unsupported. All other states leave
        // the flag false.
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

        outer.presenter.view?.setIsUnsupSD(isUnsupportedSD)

        val deviceType = RyloDevice.getCurrentDeviceType()
        // Don't log if we're not a new connection.
        if (outer.isNewConnection && deviceType != null) {
            outer.presenter.logRyloConnected(deviceType, deviceInfoResponse)

            // The storage warning, firmware prompts and SD delay push happen only on a new USB
            // connection.
            if (deviceType == RyloAccessory.AccessoryType.USB) {
                // If Rylo is low capacity notify the user
                if (usedStorage / totalStorage > 0.95f) {
                    outer.presenter.view?.showOnRyloLowStorage()
                }

                val availableFwVersion = FirmwareOTAManager.getAvailableFirmwareVersion(outer.presenter.context)
                val availableHasNewFw = availableFwVersion > FirmwareVersion(deviceInfoResponse.fwVersion)

                val internalPromptUpdate = InternalSettings.getInternalSettingsBoolean(
                    outer.presenter.context, InternalBooleanSetting.AlwaysPromptFWUpdate)

                // The internal setting forces the notice and the nag, bypassing the version
                // comparison and the preflight.
                if (availableHasNewFw || internalPromptUpdate)
                {
                    outer.presenter.view?.showFirmwareUpdateAvailable()

                    val fwPreflightError = FWUpdateUtil.checkFWUpdatePreflight(deviceInfoResponse)

                    // The nag also needs a passing preflight and the manager's consent for this
                    // firmware version.
                    val shouldshow = fwPreflightError == FWUpdateUtil.FWPreflightError.None &&
                            FirmwareOTAManager.shouldNagAboutUpdate(outer.presenter.context, FirmwareVersion(deviceInfoResponse.fwVersion))
                    if (shouldshow || internalPromptUpdate) {
                        outer.presenter.view?.showFirmwareUpdateNagDialog()
                    }
                }
                else {
                    // Show Firmware Update nag if we have a BLE-only update available
                    if (deviceInfoResponse.bleStatusValue == 2 &&
                            !FirmwareOTAManager.isBLEAttemptsExceeded(outer.presenter.context, deviceInfoResponse.fwVersion, deviceInfoResponse.serialNumber)) {
                        outer.presenter.view?.showBLEFirmwareUpdateAvailable()
                    }
                }

                // Check for updated SDDelay param.bin.zip file. If available, download and
                //  push to Rylo.
                outer.presenter.launch {
                    // Launched in the presenter's scope, so the fetches below suspend instead of
                    // holding up this runnable.
                    val sdDelayParams: SDDelayApi.Companion.SDDelayParams? =
                            APIUtils.await(SDDelayApi.getSDDelayParams())

                    outer.presenter.logger.w("Current SDParamsVersion: "
                            + deviceInfoResponse.sdParamsVersion)

                    // Stops when nothing is fetched or the device already has an equal or newer
                    // parameters version.
                    if (sdDelayParams == null || (deviceInfoResponse.sdParamsVersion
                                    >= sdDelayParams.version)) {
                        return@launch
                    }

                    outer.presenter.logger.w("Downloaded SDParamsVersion: "
                            + sdDelayParams.version)

                    val sdDelayBinData = SDDelayApi.getSDDelayBinFromZipUrl(sdDelayParams)
                            .await()
                    SDDelayApi.pushSDDelayToCamera(sdDelayBinData, sdDelayParams)
                }
            }
        }
    }
}
