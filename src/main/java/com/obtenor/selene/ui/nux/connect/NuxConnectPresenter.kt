/*
 * Runs the camera-connect step of onboarding and, when needed, a firmware upload to the camera.
 * The presenter listens for devices only between onBecameVisibleToUser and onViewRemoved. A USB
 * connection sends a stored-credential request, then requests device info. The reply decides
 * between marking the camera synced and uploading firmware with progress, after which the camera
 * is asked to update. The state field carries the outcome across reconnects.
 */
package com.obtenor.selene.ui.nux.connect

import android.content.Context
import com.obtenor.androidcommons.api.RyloAPI
import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.selene.device.fwupdate.FirmwareOTAManager
import com.obtenor.selene.model.auth.AuthHelper
import com.obtenor.selene.service.FirmwareUploader
import com.obtenor.selene.ui.FWUpdateUtil
import com.obtenor.selene.ui.base.BasePresenter
import com.obtenor.selene.util.FirmwareVersion
import com.obtenor.selene.util.InternalBooleanSetting
import com.obtenor.selene.util.InternalSettings
import kotlinx.coroutines.CoroutineScope

class NuxConnectPresenter(val context: Context) : BasePresenter<NuxConnectView>(), RyloDevice.Listener {

    enum class State {
        CONNECT,
        UPLOADING_UPDATE,
        SYNCED
    }

    /**
     * Starts at CONNECT, becomes UPLOADING_UPDATE while firmware uploads, SYNCED on success or
     * when no update is needed, and returns to CONNECT after any failure.
     */
    var state: State = State.CONNECT

    override fun onViewRemoved() {
        super.onViewRemoved()
        // Pairs with addListener in onBecameVisibleToUser, so connection callbacks stop once the
        // view is gone.
        RyloDevice.removeListener(this)
    }

    override fun onDeviceConnected(device: RyloDevice) {
        // Only USB accessories start the flow; any other connection type is ignored.
        if (device.type != RyloAccessory.AccessoryType.USB) {
            return
        }

        view?.run {
            setDeviceConnected()
        }


        // The reply and error of the credential request are ignored.
        RyloAPI.sendStoreCredentialRequestWithUuid(AuthHelper(context).bluetoothUUID) { _, error ->
        }

        RyloAPI.sendDeviceInfoRequest({ message, error ->
            DispatchQueue.onMain {
                if (error != null) {
                    logger.w("can't get device info")
                    view?.showFirmwareErrorDialog()
                    return@onMain
                }

                val deviceInfo = message.deviceInfoResponse

                // if firmware different, then kick to update firmware

                logger.i("connected to Rylo: $deviceInfo")

                val deviceFirmwareVersion = FirmwareVersion(deviceInfo.fwVersion)

                view?.storeLastKnownDeviceInfo(deviceInfo.fwVersion, deviceInfo.serialNumber)

                val latestVersion = FirmwareOTAManager.getAvailableFirmwareVersion(context)
                // An upload is required only when the available version is strictly newer; an
                // equal version counts as current.
                val firmwareUpdatedRequired = latestVersion > deviceFirmwareVersion
                // The setting can force an upload only while the state is still CONNECT, so a
                // camera already SYNCED is not pushed through again.
                val promptForUpdate = InternalSettings.getInternalSettingsBoolean(context, InternalBooleanSetting.AlwaysPromptFWUpdate) && state == State.CONNECT

                if (!firmwareUpdatedRequired  && !promptForUpdate) {
                    // An UPLOADING_UPDATE state leaves the UI untouched here, but the state still
                    // becomes SYNCED below.
                    if (state == State.CONNECT || state == State.SYNCED) {
                        logger.v("version is current, set synced state")
                        view?.apply {
                            setSyncedUiState()
                        }
                    }

                    state = State.SYNCED
                    return@onMain
                }

                this.state = State.UPLOADING_UPDATE
                this@NuxConnectPresenter.view?.apply {
                    setUploadingUiState()
                }

                // Any preflight result other than None aborts before uploading, resets to CONNECT
                // and moves past this screen.
                val deviceUpdateError = FWUpdateUtil.checkFWUpdatePreflight(deviceInfo)

                if (deviceUpdateError != FWUpdateUtil.FWPreflightError.None) {
                    state = State.CONNECT
                    view?.apply {
                        setConnectUiState()
                        this@NuxConnectPresenter.view?.apply {
                            fwUpdateFailedAdvanceToNextScreen()
                        }
                    }
                    return@onMain
                }

                // The presenter itself serves as the coroutine scope for the upload.
                val scope: CoroutineScope = this@NuxConnectPresenter

                // The lambdas that follow handle progress, completion and failure, in that order.
                FirmwareUploader(scope, context).startUpload(deviceFirmwareVersion,
                {
                    logger.v("uploading FW progress=$it")
                    this@NuxConnectPresenter.view?.setUploadingProgress(it)
                },
                {
                    logger.v("uploading FW complete, updating camera")
                    // SYNCED is set before the update request, whose reply is ignored.
                    this@NuxConnectPresenter.state = State.SYNCED
                    RyloAPI.sendFirmwareUpdateRequest { message, error ->
                    }

                    this@NuxConnectPresenter.view?.apply {
                        setUpdateCompletedUiState()
                    }
                },
                {
                    logger.w("failed upload")
                    // Follows the same path as a failed preflight.
                    state = State.CONNECT
                    this@NuxConnectPresenter.view?.apply {
                        setConnectUiState()
                        this@NuxConnectPresenter.view?.apply {
                            fwUpdateFailedAdvanceToNextScreen()
                        }
                    }
                })
            }
        })


    }

    fun onBecameVisibleToUser() {

        view?.apply {
            unlockScroll()
        }

        RyloDevice.addListener(this)
    }

    /**
     * Background disconnects need no handling on this screen.
     */
    override fun onDeviceDisconnectedBackground(device: RyloDevice) { }
}
