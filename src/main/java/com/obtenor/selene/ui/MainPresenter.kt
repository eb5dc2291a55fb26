/*
 * Presents the main screen and links it to the connected camera device. onViewAdded registers this
 * presenter as a RyloDevice listener, subscribes to device and Bluetooth notifications, builds the
 * BLE scanner and initialises attached USB devices; onViewRemoved releases the same resources, so
 * the two must come in pairs and in that order. Device events and settings screens send requests
 * through RyloAPI with handler objects that are given this presenter. The cached
 * lastKnownDeviceInfo and adjustableSettingsState gate most actions: firmware updates, formatting
 * and setting toggles silently do nothing while they are null. Firmware download progress, BLE
 * firmware status and upload results are sent on to the MainView.
 */
package com.obtenor.selene.ui

import android.app.DownloadManager
import android.content.Context
import android.hardware.usb.UsbManager
import com.google.gson.JsonSyntaxException
import com.obtenor.androidcommons.api.RyloAPI
import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.api.RyloUsbManager
import com.obtenor.androidcommons.ble.BluetoothScanner
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.AssertUtils
import com.obtenor.androidcommons.util.ByteSize
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.ProfileUtils
import com.obtenor.selene.api.APIUtils
import com.obtenor.selene.device.BLEUtils
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.device.fwupdate.FirmwareOTAManager
import com.obtenor.selene.model.auth.AuthHelper
import com.obtenor.selene.net.RyloApiGenerator
import com.obtenor.selene.net.news.NewsApi
import com.obtenor.selene.nux.NuxUtils
import com.obtenor.selene.service.FirmwareUploader
import com.obtenor.selene.ui.base.BasePresenter
import com.obtenor.selene.ui.handler.CameraLogsHandler
import com.obtenor.selene.ui.playground.DownloadUtils
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.AppStoreReviewManager
import com.obtenor.selene.util.FirmwareVersion
import com.obtenor.selene.util.InternalBooleanSetting
import com.obtenor.selene.util.InternalSettings
import com.obtenor.selene.util.RyloDirectoryUtils
import kotlin.math.roundToInt
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Acts both as the device connection listener and as the firmware check callback, so connection
 * events and firmware results all end in calls on the same optional view.
 */
class MainPresenter(context: Context) : BasePresenter<MainView>(), RyloDevice.Listener, FirmwareOTAManager.CheckFirmwareCallback {

    internal val context: Context
    /**
     * Latest device info snapshot; while null, device notifications are ignored and firmware and
     * format actions return early. Background disconnects reset it to null.
     */
    internal var lastKnownDeviceInfo: RyloMessage.DeviceInfoResponse? = null

    /**
     * Assigned only in onViewAdded; onViewRemoved releases it without a null check, so calling
     * onViewRemoved first throws because the lateinit is uninitialised.
     */
    private lateinit var deviceNotificationObserver: NotificationCenter.ObserverHandle
    private var bluetoothOnObserver: NotificationCenter.ObserverHandle? = null
    private var bluetoothOffObserver: NotificationCenter.ObserverHandle? = null
    /**
     * Created in onViewAdded, so until then every safe call on it, including the Bluetooth-on
     * observer, does nothing.
     */
    private var scanner: BluetoothScanner? = null
    private val cameraLogsHandler: CameraLogsHandler
    private val downloadUtils = DownloadUtils()
    private val firmwareUploader: FirmwareUploader
    /**
     * Current adjustable settings; each toggle method does nothing while this is null and passes
     * the same instance to its response handler.
     */
    internal var adjustableSettingsState: AdjustableSettingsState? = null
    private val authHelper: AuthHelper

    /**
     * Holds the values the toggles read to pick the next setting; bitrate is fixed and only resent
     * with quality changes, while the other four fields are mutable.
     */
    internal data class AdjustableSettingsState(var qualitySetting: RyloMessage.QualitySetting, val bitrate: Int, var buzzerState: RyloMessage.SetBuzzerState.BuzzerState, var vibeState: RyloMessage.SetVibeState.VibeState, var photoDelay: Time)

    /**
     * Handlers get this presenter and the context so that they can call back into it.
     */
    init {
        this.context = context
        cameraLogsHandler = CameraLogsHandler(this, context)
        firmwareUploader = FirmwareUploader(this, context)
        authHelper = AuthHelper(context)
    }

    override fun onViewAdded(view: MainView) {
        super.onViewAdded(view)

        RyloDevice.addListener(this)

        // Every device event goes through onDeviceNotification, which drops it while no device
        // info is cached.
        deviceNotificationObserver = NotificationCenter.defaultCenter.addObserver("RyloDevice.EventNotificationName") { notification -> onDeviceNotification(notification) }

        bluetoothOnObserver = NotificationCenter.defaultCenter.addObserver("BluetoothStateOnNotification") { notification ->
            scanner?.startScanning()
        }

        // Bluetooth turning off stops scanning and also drops any current BLE connection.
        bluetoothOffObserver = NotificationCenter.defaultCenter.addObserver("BluetoothStateOffNotification") { notification ->
            scanner?.stopScanning()
            RyloUsbManager.disconnectCurrentBLEDevice()
        }

        scanner = BluetoothScanner(context, authHelper.bluetoothUUID)
        RyloDirectoryUtils.addNoMediaFileToFolder(RyloDirectoryUtils.getRawSavedLibraryLocation())

        // USB devices that were attached before the view appeared raise no new attach event, so
        // each one is set up here.
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        for (device in manager.deviceList.values) {
            RyloUsbManager.initializeDevice(context, device, manager)
        }

        RyloDirectoryUtils.clearBrokenCameraDownloads()
        RyloDirectoryUtils.clearBrokenDemoDownloads()
        cameraLogsHandler.initialize()

        checkForNews()

        // At most one prompt is shown, by priority: low phone storage, below 1e9 bytes, comes
        // first, then the library learn-more prompt, then the rating prompt.
        if (RyloDirectoryUtils.getBytesAvailableOnSDCard() < 1e9) {
            view.showOnPhoneLowStorage()
        } else if (NuxUtils.shouldShowLibraryFooterPrompt(context)) {
            view.queryForLearnMore()
        } else if (AppStoreReviewManager.shouldShowPrompt(context)) {
            view.showRatingPrompt()
        }
    }

    fun onViewForegrounded() {
        scanner?.startScanning()
    }

    fun onViewBackgrounded() {
        scanner?.stopScanning()
    }

    /**
     * Fetches news in a coroutine and shows only the first item, and only once per uuid.
     */
    private fun checkForNews() {
        val api = RyloApiGenerator.createService(NewsApi.getApiInfo())
        launch {
            try {
                val newsResponse = APIUtils.await(api.getNews())
                val news = newsResponse?.news?.firstOrNull()
                // An item missing its url or uuid is logged and skipped.
                if (news?.url == null || news.uuid == null) {
                    logger.w("error while receiving news")
                } else if (!ProfileUtils.hasReceivedNews(context, news.uuid)) {
                    // The uuid is recorded before the popup, so the same item is not shown again
                    // even if the view is gone at this point.
                    ProfileUtils.setHasReceivedNews(context, news.uuid)
                    view?.popUpNews(news.url)
                }
            } catch (e: JsonSyntaxException) {
                logger.e("Invalid JSON in news.", e)
            }
        }
    }

    /**
     * Casts the notification's extra data to DeviceNotification, so any sender of this
     * notification name must attach that type. Firmware events update BLE attempt counts, and
     * storage or recording events refresh the device info.
     */
    private fun onDeviceNotification(notification: NotificationCenter.Notification) {
        val deviceNotification = notification.extraData as RyloMessage.DeviceNotification
        val deviceInfo = lastKnownDeviceInfo
        if (deviceInfo != null) {
            logger.e(deviceNotification.notificationType.toString() + "")
            when (deviceNotification.notificationType) {
                RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_BLE_FW_UPDATE_COMPLETE -> {
                    logger.d("BLEUpdateValidated " + deviceNotification.bleUpdateValidated)

                    // A completion without validation does nothing; a validated one counts as an
                    // attempt, is logged, and closes the update UI as up to date.
                    if (deviceNotification.bleUpdateValidated) {
                        FirmwareOTAManager.incrementBLEAttemptCount(context, deviceInfo.fwVersion, deviceInfo.serialNumber)
                        Analytics.log(async { bleFirmwareUpdateOn() })
                        onFirmwareUpToDate()
                        dismissFWUpdate()
                    }
                }

                // A failure is handled like a validated completion, except for the analytics
                // event: the attempt is counted and the update UI is dismissed.
                RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_BLE_FW_UPDATE_FAILED -> {
                    FirmwareOTAManager.incrementBLEAttemptCount(context, deviceInfo.fwVersion, deviceInfo.serialNumber)
                    Analytics.log(async { bleFirmwareUpdateOff() })
                    onFirmwareUpToDate()
                    dismissFWUpdate()
                }

                RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_SD_CARD_STATE_CHANGED -> {
                    // A value of 1 shows the supported-card prompt, 2 and 3 show nothing, and any
                    // other value shows the unsupported-card prompt; the device info is refreshed
                    // in every case.
                    when (deviceNotification.notificationValue) {
                        1 -> view?.onSupportedSDInserted()
                        2, 3 -> {
                            // These card states need no prompt.
                        }

                        else -> view?.onUnsupSDInserted()
                    }

                    requestDeviceInfo(false)
                }

                RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_RECORD_WILL_START, RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_SD_FORMATTED ->
                    requestDeviceInfo(false)

                // For these events the refresh runs on the main queue 500 ms later rather than at
                // once.
                RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_RECORD_DID_FINISH_FILE, RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_RECORD_DID_FAIL, RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_STILL_CAPTURE_DONE ->
                    DispatchQueue.onMainAfter(Time.initWithMillis(500)) { requestDeviceInfo(false) }
                else -> {}
            }
        }
    }

    /**
     * Undoes onViewAdded: the listener, the three observers, the BLE connection and the scanner
     * are released before the base class detaches the view.
     */
    override fun onViewRemoved() {
        cameraLogsHandler.release()
        RyloDevice.removeListener(this)
        deviceNotificationObserver.release()
        bluetoothOnObserver?.release()
        bluetoothOffObserver?.release()

        RyloUsbManager.disconnectCurrentBLEDevice()

        scanner?.tearDown()

        super.onViewRemoved()
    }

    /**
     * Refreshes the cached info and, over USB only, checks for a new firmware update.
     */
    fun onDeviceSettingsShown() {
        requestDeviceInfo(false)
        checkForNewFirmwareUpdate()
    }

    /**
     * isNewConnection goes to RequestDeviceInfoHandler; it is true only from onDeviceConnected.
     */
    private fun requestDeviceInfo(isNewConnection: Boolean) {
        RyloAPI.sendDeviceInfoRequest(RequestDeviceInfoHandler(this, isNewConnection))
    }

    /**
     * Skips the check while an upload is running, so a second check cannot start during one; BLE
     * connections never query here.
     */
    private fun checkForNewFirmwareUpdate() {
        if (firmwareUploader.isRunning()) {
            return
        }

        if (RyloDevice.getCurrentDeviceType() == RyloAccessory.AccessoryType.USB) {
            RyloAPI.sendDeviceInfoRequest(CheckForNewFirmwareUpdateHandler(this))
        }
    }

    /**
     * Three outcomes: an update already running shows progress; a required update shows the offer
     * only while the attempt limit for this firmware and serial is not exceeded; anything else,
     * including no cached info, reports the firmware as current.
     */
    override fun checkForNewBLEFirmwareUpdate() {
        val deviceInfo = lastKnownDeviceInfo
        val view = this.view

        if (deviceInfo?.bleStatus === RyloMessage.BleModuleStatus.BleModuleFwUpdating || deviceInfo?.bleStatus === RyloMessage.BleModuleStatus.BleModuleVerifyingUpdate) {
            view?.showUpdatingBLEFirmware()
        } else if (deviceInfo?.bleStatus === RyloMessage.BleModuleStatus.BleModuleFwUpdateRequired && !FirmwareOTAManager.isBLEAttemptsExceeded(context, deviceInfo?.fwVersion.toString(), deviceInfo?.serialNumber.toString())) {
            view?.showBLEFirmwareUpdateAvailable()
        } else {
            view?.onFirmwareAlreadyLatestVersion()
        }
    }

    override fun onFirmwareUpToDate() {
        view?.onFirmwareAlreadyLatestVersion()
    }

    override fun onFirmwareUpdateAvailable() {
        view?.showFirmwareUpdateAvailable()
    }

    /**
     * Expects a newer download version unless the AlwaysDownloadOTA internal setting is on, and
     * expects FirmwareOTAManager to hold a current download id, since the !! throws if it is null.
     */
    override fun onFirmwareDownloading(downloadingVersion: FirmwareVersion, currentDeviceFirmwareVersion: FirmwareVersion) {
        logger.d("onFirmwareDownloading")
        AssertUtils.assertTrue(InternalSettings.getInternalSettingsBoolean(context, InternalBooleanSetting.AlwaysDownloadOTA) || downloadingVersion.compareTo(currentDeviceFirmwareVersion) > 0)

        val downloadID = FirmwareOTAManager.getCurrentDownloadId(context)

        queryDownloadStatePeriodically(context, currentDeviceFirmwareVersion, downloadID!!)
    }

    /**
     * Each poll result updates the view: a missing or failed download still offers the update if
     * firmware newer than the device's is already available and otherwise shows an error, a
     * completed one offers the update, and any other state reports bytes downloaded of total
     * bytes.
     */
    internal fun queryDownloadStatePeriodically(context: Context, currentDeviceFirmwareVersion: FirmwareVersion, downloadID: Long) {
        downloadUtils.queryDownloadStatePeriodically(context, downloadID) { downloadInfo ->
            val state = downloadInfo?.downloadStatus

            if (downloadInfo == null || state == DownloadManager.STATUS_FAILED) {
                // The download failed for some reason.
                if (FirmwareOTAManager.isAvailableFirmwareNewerThanCurrent(context, currentDeviceFirmwareVersion)) {
                    view?.showFirmwareUpdateAvailable()
                } else {
                    view?.onFirmwareDownloadError()
                }
            } else if (state == DownloadManager.STATUS_SUCCESSFUL) {
                view?.showFirmwareUpdateAvailable()
            } else {
                view?.onFirmwareDownloadProgress(downloadInfo.bytesDownloaded, downloadInfo.totalBytes)
            }
        }
    }

    /**
     * Converts the info for analytics: total storage bytes become whole megabytes, the video
     * bitrate is divided by the MEGABYTES factor and rounded, and any quality other than normal or
     * high logs as unknown.
     */
    internal fun logRyloConnected(accessoryType: RyloAccessory.AccessoryType, deviceInfo: RyloMessage.DeviceInfoResponse) {
        val accessoryTypeStr = accessoryType.name.toLowerCase()
        val totalStorageMB = ByteSize(deviceInfo.totalStorage, ByteSize.Unit.BYTES).toMegabytes().roundToInt()
        val videoBitrateMB = deviceInfo.videoBitrate.toDouble() / ByteSize.Unit.MEGABYTES.factor
        val videoBitrateMBRounded = videoBitrateMB.roundToInt()
        val qualitySettingStr = when (deviceInfo.qualitySetting) {
            RyloMessage.QualitySetting.QUALITY_SETTING_NORMAL -> "normal"
            RyloMessage.QualitySetting.QUALITY_SETTING_HIGH -> "high"
            else -> "unknown"
        }

        Analytics.log(async { logRyloConnected(accessoryTypeStr, deviceInfo, totalStorageMB, videoBitrateMBRounded, qualitySettingStr) })
    }

    /**
     * On connect: pair if USB, show the device as on, request device info as a new connection,
     * then handle by transport: USB notifies the view and BLE stops scanning.
     */
    override fun onDeviceConnected(device: RyloDevice) {
        pairDeviceIfNeeded(device)
        view?.turnDeviceOn(device.type)

        requestDeviceInfo(true)

        if (device.type == RyloAccessory.AccessoryType.USB) {
            view?.onUSBDeviceConnected()
        } else if (device.type == RyloAccessory.AccessoryType.BLE) {
            scanner?.stopScanning()
        }

        // This reads the info cached before the request above is answered, so it sees a value only
        // if one is still cached; a failed BLE update then uses one more attempt if the limit
        // allows.
        val deviceInfo = lastKnownDeviceInfo
        if (deviceInfo != null && deviceInfo.bleStatus === RyloMessage.BleModuleStatus.BleModuleFwUpdateFailed) {
            if (!FirmwareOTAManager.isBLEAttemptsExceeded(context, deviceInfo.fwVersion, deviceInfo.serialNumber)) {
                FirmwareOTAManager.incrementBLEAttemptCount(context, deviceInfo.fwVersion, deviceInfo.serialNumber)
                Analytics.log(async { onDeviceConnected() })
            }
        }
    }

    /**
     * Only USB connections are checked for pairing; the app's bluetoothUUID is the token sent with
     * the query.
     */
    private fun pairDeviceIfNeeded(ryloDevice: RyloDevice) {
        if (ryloDevice.type != RyloAccessory.AccessoryType.USB) {
            return
        }
        val token = authHelper.bluetoothUUID
        logger.d("Sending $token")

        RyloAPI.sendIsDevicePairedRequest(token, PairDeviceIfNeededHandler(this))
    }

    /**
     * Stores the same bluetoothUUID on the connected device, the token pairDeviceIfNeeded sends in
     * its query.
     */
    fun pairConnectedRylo() {
        RyloAPI.sendStoreCredentialRequestWithUuid(authHelper.bluetoothUUID, PairConnectedRyloHandler(this))
    }

    /**
     * The dialog appears only when remote permissions are missing and the user has not been asked
     * before.
     */
    internal fun showBLEPermissionDialogIfNecessary() {
        if (!BLEUtils.hasAllRequiredPermissionsForRemote(context) && !BLEUtils.hasPromptedForBluetoothPermissions(context)) {
            view?.showRequestBluetoothRemovePermissionDialog()
        }
    }

    /**
     * May be called off the main thread, so the cache reset and all view updates are posted to the
     * main queue; scanning restarts so the device can be found again.
     */
    override fun onDeviceDisconnectedBackground(device: RyloDevice) {
        DispatchQueue.onMain {
            lastKnownDeviceInfo = null
            val view = this.view
            view?.turnDeviceOff()
            view?.hideFirmwareUpdate()
            view?.hideBLEFirmwareUpdate()
            view?.onDeviceDisconnected()
            scanner?.removeDeviceFromConnectedList(device)
            scanner?.startScanning()
            Analytics.log(async { onDeviceDisconnectedBackground() })
        }
    }

    /**
     * The handler gets the snapshot taken now, not a later value of the field.
     */
    fun formatCamera() {
        val lastKnownDeviceInfo = lastKnownDeviceInfo ?: return

        RyloAPI.sendFormatCameraRequest(FormatCameraHandler(this, lastKnownDeviceInfo))
    }

    fun didFirmwareFinishUploadingThisSession(): Boolean {
        return firmwareUploader.finishedUpload
    }

    /**
     * Returns true only when a cached device passes preflight and the BLE update request is sent;
     * NoSD and LowStorage share the storage dialog.
     */
    fun updateCameraBLEFirmware(): Boolean {
        val deviceInfo = lastKnownDeviceInfo
        if (deviceInfo != null) {
            val error = FWUpdateUtil.checkFWUpdatePreflight(deviceInfo)
            val view = this.view

            when (error) {
                FWUpdateUtil.FWPreflightError.NoSD, FWUpdateUtil.FWPreflightError.LowStorage -> {
                    view?.showFirmwareUpdateInsufficientStorageDialog()
                    return false
                }
                FWUpdateUtil.FWPreflightError.UnsupSD -> {
                    view?.showFirmwareUpdateUnsupSD()
                    return false
                }
                FWUpdateUtil.FWPreflightError.LowBattery -> {
                    view?.showFirmwareUpdateLowBatteryDialog()
                    return false
                }
                else -> {
                    RyloAPI.sendBLEFirmwareUpdateRequest(BleFirmwareUpdateResponseHandler)
                    view?.hideBLEFirmwareUpdate()
                    return true
                }
            }
        }
        return false
    }

    fun dismissFWUpdate() {
        view?.dismissFWUpdate()
    }

    /**
     * Returns true only when the upload is started. The same preflight checks as the BLE path
     * apply, followed by a one-time 5.8K decode warning: the first call on an incompatible phone
     * shows it, marks it as seen and returns false, and a later call goes on.
     */
    fun updateCameraFirmware(): Boolean {
        val deviceInfo = lastKnownDeviceInfo
        if (deviceInfo != null) {
            val preflightCheck = FWUpdateUtil.checkFWUpdatePreflight(deviceInfo)

            when (preflightCheck) {
                FWUpdateUtil.FWPreflightError.NoSD, FWUpdateUtil.FWPreflightError.LowStorage -> {
                    view?.showFirmwareUpdateInsufficientStorageDialog()
                    return false
                }
                FWUpdateUtil.FWPreflightError.UnsupSD -> {
                    view?.showFirmwareUpdateUnsupSD()
                    return false
                }
                FWUpdateUtil.FWPreflightError.LowBattery -> {
                    view?.showFirmwareUpdateLowBatteryDialog()
                    return false
                }
                else -> {
                    if (!DeviceCompatUtils.deviceCompatibility.canDecode360_58k && !NuxUtils.hasSeen58UnsupportedPrompt(context)) {
                        view?.showDeviceDoesntSupport5_8KVideoDialog()
                        NuxUtils.setHasSeen58UnsupportedPrompt(context)
                        return false
                    }

                    // The uploading state is shown before the running check, so a call during an
                    // active upload shows that state and returns false.
                    view?.setFirmwareUploadingState()

                    if (firmwareUploader.isRunning()) {
                        return false
                    }

                    val ryloVersion = FirmwareVersion(deviceInfo.fwVersion)
                    // The first callback forwards upload progress, the second sends the install
                    // request and switches to the installing state, and the third shows the error
                    // dialog, flagged by whether the connection is USB.
                    firmwareUploader.startUpload(ryloVersion,
                            { progress ->
                                view?.onFirmwareUploadProgress(progress)
                            },
                            {
                                RyloAPI.sendFirmwareUpdateRequest(FirmwareUpdateResponseHandler)
                                view?.setFirmwareInstallingState()
                            },
                            {
                                view?.showFirmwareErrorDialog(RyloDevice.getCurrentDeviceType() == RyloAccessory.AccessoryType.USB)
                            })
                    return true
                }
            }
        }
        return false
    }

    /**
     * NORMAL switches to HIGH and any other quality to NORMAL, resent with the unchanged bitrate.
     */
    fun toggleQuality() {
        val adjustableSettingsState = adjustableSettingsState ?: return

        RyloAPI.sendQualitySettingRequest(if (adjustableSettingsState.qualitySetting == RyloMessage.QualitySetting.QUALITY_SETTING_NORMAL)
            RyloMessage.QualitySetting.QUALITY_SETTING_HIGH
        else
            RyloMessage.QualitySetting.QUALITY_SETTING_NORMAL,
                adjustableSettingsState.bitrate,
                QualityResponseHandler(this, adjustableSettingsState)
        )
    }

    fun toggleSounds() {
        val adjustableSettingsState = adjustableSettingsState ?: return

        // BUZZER_ENABLE switches to disable and any other state to enable; the handler also
        // receives the chosen value.
        val newSoundSetting = if (adjustableSettingsState.buzzerState === RyloMessage.SetBuzzerState.BuzzerState.BUZZER_ENABLE)
            RyloMessage.SetBuzzerState.BuzzerState.BUZZER_DISABLE
        else
            RyloMessage.SetBuzzerState.BuzzerState.BUZZER_ENABLE

        RyloAPI.sendBuzzerSettingRequest(newSoundSetting, SoundsResponseHandler(this, adjustableSettingsState, newSoundSetting))
    }

    fun toggleVibrations() {
        val adjustableSettingsState = this.adjustableSettingsState ?: return

        // VIBE_ENABLE switches to disable and any other state to enable.
        val newSoundSetting = if (adjustableSettingsState.vibeState === RyloMessage.SetVibeState.VibeState.VIBE_ENABLE)
            RyloMessage.SetVibeState.VibeState.VIBE_DISABLE
        else
            RyloMessage.SetVibeState.VibeState.VIBE_ENABLE

        RyloAPI.sendVibeSettingRequest(newSoundSetting, VibrationsResponseHandler(this, adjustableSettingsState, newSoundSetting))
    }

    fun togglePhotoTimer() {
        val adjustableSettingsState = adjustableSettingsState ?: return
        // Steps cyclically through PHOTO_DELAYS: for 3 s, index 1 gives index 2, 10 s; for 10 s,
        // (2+1)%3 = 0 gives 0 s. A delay not in the list gives indexOf -1, so (-1+1)%3 = 0 picks 0
        // s.
        val currentIndex = PHOTO_DELAYS.indexOf(adjustableSettingsState.photoDelay)
        val newPhotoTime = PHOTO_DELAYS[(currentIndex + 1) % PHOTO_DELAYS.size]

        RyloAPI.sendPhotoDelayRequest(newPhotoTime, PhotoTimerResponseHandler(this, adjustableSettingsState, newPhotoTime))
    }

    companion object {

        /**
         * Order sets the cycle used by togglePhotoTimer: 0, 3 and 10 seconds.
         */
        private val PHOTO_DELAYS = listOf(
                Time.initWithSeconds(0.0),
                Time.initWithSeconds(3.0),
                Time.initWithSeconds(10.0)
        )
    }
}
