/*
 * Declares the screen callbacks driven for a connected camera: connection and SD card state,
 * formatting, firmware check, download, upload and install progress with related dialogs,
 * adjustable settings, device info and storage notices. The settings setters here are called by
 * the response runnables on the main thread after the device confirms a change, through the
 * presenter's nullable view.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.ui.BaseView
import com.obtenor.androidcommons.util.Time

interface MainView : BaseView {
    fun setIsUnsupSD(isUnsup: Boolean)
    fun onDeviceDisconnected()
    fun onUSBDeviceConnected()
    fun queryForLearnMore()
    fun onSupportedSDInserted()
    fun onUnsupSDInserted()
    fun onFormatFailure()
    fun onFormatSuccess(totalStorage: Float)
    fun dismissFWUpdate()
    fun showRequestBluetoothRemovePermissionDialog()
    fun showFirmwareUpdateAvailable()
    fun showFirmwareUpdateInsufficientStorageDialog()
    fun showDeviceDoesntSupport5_8KVideoDialog()
    fun showBLEFirmwareUpdateAvailable()
    fun showUpdatingBLEFirmware()
    fun onCheckingForFirmwareUpdate()
    fun onFirmwareAlreadyLatestVersion()
    /**
     * Given the quality from an advanced settings response, after it has been stored in the shared
     * settings state.
     */
    fun setRyloQuality(qualitySetting: RyloMessage.QualitySetting)
    /**
     * true means the confirmed buzzer state is BUZZER_ENABLE; any other state arrives as false.
     */
    fun setRyloSounds(soundOn: Boolean)
    /**
     * true means the confirmed vibe state is VIBE_ENABLE; any other state arrives as false.
     */
    fun setRyloVibration(vibrationOn: Boolean)
    fun setPhotoTimer(photoDelay: Time)
    fun setRyloInfo(isRecording: Boolean,
                    isSdFormattable: Boolean,
                    sdState: RyloMessage.SdState,
                    batteryLevel: Int,
                    usedStorage: Float,
                    totalStorage: Float,
                    fwVersion: String?,
                    serialNumber: String?)
    fun storeLastKnownDeviceInfo(fwVersion: String, serialNumber: String)
    fun turnDeviceOff()
    fun turnDeviceOn(accessoryType: RyloAccessory.AccessoryType)
    fun onFirmwareDownloadProgress(current: Long, total: Long)
    fun onFirmwareDownloadError()
    fun showFirmwareUpdateLowBatteryDialog()
    fun setFirmwareUploadingState()
    fun onFirmwareUploadProgress(progress: Int)
    fun setFirmwareInstallingState()
    fun setBLEFirmwareInstallingState()
    fun showFirmwareUpdateNagDialog()
    fun showFirmwareUpdateUnsupSD()
    fun showFirmwareErrorDialog(stillNeedsUpdate: Boolean)
    fun popUpNews(url: String)
    fun showPairNewRyloDialog()
    fun hidePairNewRyloDialog()
    fun hideFirmwareUpdate()
    fun hideBLEFirmwareUpdate()
    fun showOnRyloFileNumber(nFiles: Int)
    fun hideOnRyloFileNumber()
    fun showRatingPrompt()
    fun showOnRyloLowStorage()
    fun showOnPhoneLowStorage()
}
