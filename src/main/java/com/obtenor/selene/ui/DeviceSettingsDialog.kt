/*
 * Builds and drives the device settings popup: it inflates the settings layout into a main dialog,
 * fills its labels from device state pushed in by the presenter, and sends row taps back to the
 * presenter. A status header in the dialog title and a shared update dialog show firmware state.
 * The presenter moves them between checking, downloading, available, uploading, installing,
 * up-to-date and error by calling the public methods below. show() refreshes the remote rows, asks
 * the device for its capture modes and subscribes to Bluetooth on/off notifications. Dismissing
 * the main dialog releases those subscriptions.
 */
package com.obtenor.selene.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.obtenor.androidcommons.api.RyloAPI
import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.ProfileUtils
import com.obtenor.selene.R
import com.obtenor.selene.device.BLEUtils
import com.obtenor.selene.device.fwupdate.FirmwareOTAManager
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.ui.editor.CircularProgressView
import com.obtenor.selene.ui.modal.RyloDialog
import com.obtenor.selene.util.ViewUtils

import kotlin.math.roundToInt

import kotlinx.android.extensions.LayoutContainer

/**
 * Owns every sub-dialog for one settings screen and keeps firmware availability flags between
 * calls. The presenter is both the target of user actions and the source of the state shown here.
 */
class DeviceSettingsDialog(val context: BaseActivity, val presenter: MainPresenter) : LayoutContainer {
    /**
     * Rebuilt on every tap of the capture-modes row. It is internal so callers outside this class
     * can reach the currently open instance; dismiss() closes it if present.
     */
    internal var captureModesDialog: CaptureModesDialog? = null
    private var ryloRemoteDialog: RyloRemoteDialog? = null
    /**
     * Set by showFirmwareUpdateAvailable and cleared by hideFirmwareUpdate; onHeaderClicked reads
     * it before bleAvailable.
     */
    private var otaAvailable = false
    private var bleAvailable = false
    /**
     * Inflated without a parent and used as the content of the main settings dialog. Every
     * findViewById below searches this view.
     */
    override val containerView = LayoutInflater.from(context).inflate(R.layout.rylo_device_settings, null)!!

    private val logger = Logger(this::class.java)
    /**
     * These are lateinit rather than val because each dialog's button lambdas refer to the dialog
     * itself, so the field must exist before it is assigned in init.
     */
    private lateinit var ryloDialog: RyloDialog
    private lateinit var formatRyloDialog: RyloDialog
    private lateinit var fwUpdatePrompt: RyloDialog
    private lateinit var bleFwUpdatePrompt: RyloDialog
    private lateinit var updateFwDialog: RyloDialog
    private lateinit var insufficientSDStorageDialog: RyloDialog
    private lateinit var unsupSDFirmwareUpdateDialog: RyloDialog
    private val enableRyloRemoteDialog = EnableRyloRemoteDialog(context)
    /**
     * Status chip shown at the right of the main dialog's title. Its background, icon, text,
     * colour and click listener are rewritten by each firmware state method.
     */
    private val firmwareUpdateRow = LayoutInflater.from(context).inflate(R.layout.update_label, null)!!
    /**
     * Circular progress header of updateFwDialog. It is kept in a field so
     * setFirmwareUploadingState can attach it again after the installing states have removed the
     * header.
     */
    private val fwUpdateProgressView: CircularProgressView
    private val firmwareUpdateIcon: ImageView
    private val firmwareUpdateText: TextView
    private val firmwareUpdateAvailableRow: View
    private val firmwareUpdateCompleteRow: View

    /**
     * Last mode-to-enabled values reported by the device, merged in by show(). This same map
     * instance is passed to each new CaptureModesDialog and RyloRemoteDialog.
     */
    internal val lastKnownCaptureModes = mutableMapOf<RyloMessage.CaptureMode, Boolean>()
    /**
     * Observer handles created by show() and released by the main dialog's dismiss listener. They
     * stay null while the dialog is closed.
     */
    private var bluetoothEnabledHandler: NotificationCenter.ObserverHandle? = null
    private var bluetoothDisabledHandler: NotificationCenter.ObserverHandle? = null

    init {
        // Setup the rylo dialog
        ryloDialog = RyloDialog(context).setTitle(R.string.rylo_settings)
                .setContent(containerView).setBlackButton(R.string.close) { ryloDialog.dismiss() }
                .setOnDismissListener {
                    // Releasing on dismiss matters because every show() registers fresh observers.
                    // Without this, repeated opens would add duplicate Bluetooth callbacks.
                    bluetoothEnabledHandler?.release()
                    bluetoothEnabledHandler = null
                    bluetoothDisabledHandler?.release()
                    bluetoothDisabledHandler = null
                }

        // Formatting runs only after this confirmation. Its outcome is reported back through
        // onFormatSuccess or onFormatFailure.
        formatRyloDialog = RyloDialog(context).setHeaderIcon(R.drawable.icon_format_sd, true)
                .setTitle(R.string.format_rylo)
                .setSubtitle(R.string.format_rylo_message)
                .setBlackButton(R.string.cancel) { formatRyloDialog.dismiss() }
                .setRedButton(R.string.format) {
                    presenter.formatCamera()
                    formatRyloDialog.dismiss()
                }

        fwUpdatePrompt = RyloDialog(context).setHeaderIcon(R.drawable.icon_update_firmware, true)
                .setTitle(R.string.new_fw_version)
                .setSubtitle(R.string.new_fw_version_message)
                .setRedButton(R.string.update) {
                    // The prompt closes whether or not the presenter accepted the update. The
                    // status header changes only on acceptance.
                    tryStartFirmwareUpload()
                    fwUpdatePrompt.dismiss()
                }
                .setBlackButton(R.string.cancel) { fwUpdatePrompt.dismiss() }

        // Confirmation for the Bluetooth firmware path. hideBLEFirmwareUpdate closes it if it is
        // open.
        bleFwUpdatePrompt = RyloDialog(context).setHeaderIcon(R.drawable.icon_update_firmware, true)
                .setTitle("Bluetooth Firmware Update Available")
                .setSubtitle(R.string.this_will_take_several_minutes)
                .setBlackButton(R.string.cancel) { bleFwUpdatePrompt.dismiss() }
                .setRedButton(R.string.update) {
                    tryStartBLEFirmwareUpdate()
                    bleFwUpdatePrompt.dismiss()
                }

        insufficientSDStorageDialog = RyloDialog(context).setHeaderIcon(R.drawable.icon_format_sd, true)
                .setTitle(R.string.insert_sd_card)
                .setSubtitle(R.string.sd_storage_requirements)
                .setBlackButton(R.string.dismiss) { insufficientSDStorageDialog.dismiss() }

        // Shown by showFirmwareUpdateUnsupSDDialog when the inserted card cannot be used for an
        // update.
        unsupSDFirmwareUpdateDialog = RyloDialog(context)
                .setContent(ViewUtils.getUnsupSDDialogTemplate(context, R.string.update_notice, R.string.unsup_sd_details))
                .setBlackButton(R.string.close) { unsupSDFirmwareUpdateDialog.dismiss() }

        // The progress view is created first so it can be the header of the update dialog. The
        // same dialog instance is later reconfigured for the error and installing states.
        fwUpdateProgressView = RyloDialog.getCircularProgressViewForHeader(context)
        updateFwDialog = RyloDialog(context)
                .setHeaderView(fwUpdateProgressView)
                .setTitle(R.string.rylo_is_updating)
                .setSubtitle(R.string.uploading_fw_label)
                .setCancellable(true)
                .clearRedButton()
                .setBlackButton(R.string.dismiss) {
                    updateFwDialog.dismiss()
                }

        // Puts the firmware status chip next to the settings title; it stays hidden until a
        // firmware state method makes it visible.
        ryloDialog.setTitleRightView(firmwareUpdateRow)

        // Each setting row only forwards the tap to the presenter. The label changes once the
        // presenter calls the matching setter below.
        containerView.findViewById<RelativeLayout>(R.id.quality_selector).setOnClickListener {
            presenter.toggleQuality()
        }

        containerView.findViewById<RelativeLayout>(R.id.sounds_selector).setOnClickListener {
            presenter.toggleSounds()
        }

        containerView.findViewById<RelativeLayout>(R.id.vibrations_selector).setOnClickListener {
            presenter.toggleVibrations()
        }

        containerView.findViewById<RelativeLayout>(R.id.photo_timer_selector).setOnClickListener {
            presenter.togglePhotoTimer()
        }

        containerView.findViewById<RelativeLayout>(R.id.enable_rylo_remote).setOnClickListener {
            enableRyloRemoteDialog.show()
        }

        containerView.findViewById<RelativeLayout>(R.id.format_rylo).setOnClickListener {
            val enabled = containerView.findViewById<TextView>(R.id.format_rylo_text).visibility == View.VISIBLE
            // The confirmation opens only when the format text view is visible.
            if (enabled) {
                formatRyloDialog.show()
            }
        }

        // Opens the remote screen, which replaces the settings dialog while it is open.
        containerView.findViewById<RelativeLayout>(R.id.rylo_remote).setOnClickListener {
            showRyloRemote()
        }

        firmwareUpdateIcon = firmwareUpdateRow.findViewById(R.id.fw_status_image)
        firmwareUpdateText = firmwareUpdateRow.findViewById(R.id.fw_status_text)
        firmwareUpdateAvailableRow = containerView.findViewById(R.id.firmware_update_available_row)
        // The in-content "update available" row behaves like a tap on the header chip, so it
        // follows the same OTA-before-Bluetooth order.
        firmwareUpdateAvailableRow.setOnClickListener { onHeaderClicked() }
        firmwareUpdateCompleteRow = containerView.findViewById(R.id.firmware_update_complete_row)
        // Opens the firmware news page in a browser. This row is shown only once per firmware
        // version, by onFirmwareAlreadyLatestVersion.
        firmwareUpdateCompleteRow.setOnClickListener {
            ViewUtils.launchWebsiteURL("https://www.camera-vendor.example/cdn/firmwarenews/android/index.html", context)
        }

    }

    /**
     * Closes settings and builds a new remote dialog with the shared capture-mode map. Its close
     * callback reopens settings only if a device is still connected. It reopens through
     * ryloDialog.show() directly, so show()'s capture-mode request, row refresh and observer
     * registration are not repeated.
     */
    fun showRyloRemote() {
        ryloDialog.dismiss()
        ryloRemoteDialog = RyloRemoteDialog(presenter, context, lastKnownCaptureModes) {
            if (RyloDevice.isRyloDeviceConnected()) {
                ryloDialog.show()
            }
        }
        ryloRemoteDialog?.show()
    }

    /**
     * Refreshes every device info label in one call; the presenter passes the full state each
     * time.
     */
    fun setRyloInfo(isRecording: Boolean, isSdFormattable: Boolean, sdState: RyloMessage.SdState, batteryLevel: Int, usedStorage: Float, totalStorage: Float, fwVersion: String?, serialNumber: String?) {
        containerView.findViewById<TextView>(R.id.charge_label).setText(context.getString(R.string.charge_percent, batteryLevel))

        // Formatting is offered unless the card is neither formattable nor reported present, or a
        // recording is running. Example: isSdFormattable=false with SD_CARD_PRESENT and not
        // recording enables the row. Any state while recording disables it.
        if (((!isSdFormattable) && (sdState != RyloMessage.SdState.SD_CARD_PRESENT)) || isRecording) {
            containerView.findViewById<TextView>(R.id.format_rylo_text).visibility = View.GONE
            containerView.findViewById<TextView>(R.id.format_rylo_text_disabled).visibility = View.VISIBLE
        } else {
            containerView.findViewById<TextView>(R.id.format_rylo_text).visibility = View.VISIBLE
            containerView.findViewById<TextView>(R.id.format_rylo_text_disabled).visibility = View.GONE
        }

        // Same card test as above but without the recording check. Storage figures therefore stay
        // visible during a recording, even though formatting is disabled.
        if ((!isSdFormattable) && (sdState != RyloMessage.SdState.SD_CARD_PRESENT)) {
            containerView.findViewById<TextView>(R.id.storage_label).text = "- -"
            containerView.findViewById<TextView>(R.id.storage_text).visibility = View.GONE
            containerView.findViewById<TextView>(R.id.storage_text_disabled).visibility = View.VISIBLE
        } else {
            // Used and total values are passed as floats to the storage_detail format string.
            // Units and precision come from that resource.
            containerView.findViewById<TextView>(R.id.storage_label).text = context.getString(R.string.storage_detail, usedStorage, totalStorage)
            containerView.findViewById<TextView>(R.id.storage_text).visibility = View.VISIBLE
            containerView.findViewById<TextView>(R.id.storage_text_disabled).visibility = View.GONE
        }

        // A null version or serial keeps the text from the previous call instead of clearing it.
        if (fwVersion != null) {
            containerView.findViewById<TextView>(R.id.firmware_label).text = fwVersion
        }
        if (serialNumber != null) {
            containerView.findViewById<TextView>(R.id.serial_label).text = serialNumber
        }
    }

    /**
     * Only QUALITY_SETTING_NORMAL shows "normal"; every other enum value is labelled "high".
     */
    fun setRyloQuality(qualitySetting: RyloMessage.QualitySetting) {
        val qualityString = if (qualitySetting == RyloMessage.QualitySetting.QUALITY_SETTING_NORMAL) {
            R.string.normal
        } else {
            R.string.high
        }
        containerView.findViewById<TextView>(R.id.quality_label).text = context.getString(qualityString)
    }

    fun setRyloSounds(soundOn: Boolean) {
        containerView.findViewById<TextView>(R.id.sounds_label).setText(if (soundOn) R.string.on else R.string.off)
    }

    fun setRyloVibration(vibrationOn: Boolean) {
        containerView.findViewById<TextView>(R.id.vibrations_label).setText(if (vibrationOn) R.string.on else R.string.off)
    }

    /**
     * A delay of zero or less shows the off text. Positive delays are rounded to whole seconds,
     * for example 2.6 s shows 3.
     */
    fun setPhotoTimer(photoDelay: Time) {
        if (photoDelay > Time.initWithSeconds(0.0)) {
            containerView.findViewById<TextView>(R.id.photo_timer_label).text = context.getString(R.string.photo_timer_text, photoDelay.seconds().roundToInt())
        } else {
            containerView.findViewById<TextView>(R.id.photo_timer_label).text = context.getString(R.string.photo_timer_off)
        }
    }

    /**
     * After a successful format, storage shows 0 used of the new total without waiting for a full
     * setRyloInfo refresh.
     */
    fun onFormatSuccess(totalStorage: Float) {
        containerView.findViewById<TextView>(R.id.storage_label).text = context.getString(R.string.storage_detail, 0.0f, totalStorage)
    }

    fun onFormatFailure() {
        context.ryloToast.show(R.drawable.icon_format_sd, R.string.format_failed)
    }

    /**
     * Lets the presenter close the update dialog, for example when the device state changes,
     * without checking its state first.
     */
    fun dismissFWUpdateIfShowing() {
        if (updateFwDialog.isShowing()) {
            updateFwDialog.dismiss()
        }
    }

    /**
     * Chooses which remote row to show from the connection type and Bluetooth state. show() calls
     * it, and so do the Bluetooth on/off notifications while the dialog is open.
     */
    fun refreshRyloRemoteRows() {
        if (RyloDevice.getCurrentDeviceType() == RyloAccessory.AccessoryType.USB) {
            containerView.findViewById<RelativeLayout>(R.id.rylo_remote).visibility = View.GONE
            containerView.findViewById<LinearLayout>(R.id.rylo_remote_divider).visibility = View.GONE
            // && binds tighter than ||, so the enable row is hidden when the phone has no
            // Bluetooth, or when it has all remote permissions and Bluetooth is on. Example:
            // Bluetooth supported, permissions granted, Bluetooth off leaves the enable row
            // visible.
            if (!BLEUtils.doesDeviceSupportBluetooth(context) || BLEUtils.hasAllRequiredPermissionsForRemote(context) && BLEUtils.isBluetoothEnabled()) {
                containerView.findViewById<RelativeLayout>(R.id.enable_rylo_remote).visibility = View.GONE
                containerView.findViewById<LinearLayout>(R.id.enable_rylo_remote_divider).visibility = View.GONE
            } else {
                containerView.findViewById<RelativeLayout>(R.id.enable_rylo_remote).visibility = View.VISIBLE
                containerView.findViewById<LinearLayout>(R.id.enable_rylo_remote_divider).visibility = View.VISIBLE
            }
        } else {
            // On a non-USB connection the remote row is offered and the enable-remote prompt is
            // always hidden.
            containerView.findViewById<RelativeLayout>(R.id.rylo_remote).visibility = View.VISIBLE
            containerView.findViewById<LinearLayout>(R.id.rylo_remote_divider).visibility = View.VISIBLE
            containerView.findViewById<RelativeLayout>(R.id.enable_rylo_remote).visibility = View.GONE
            containerView.findViewById<LinearLayout>(R.id.enable_rylo_remote_divider).visibility = View.GONE
        }
    }

    /**
     * Opening order: refresh the remote rows, request capture modes asynchronously, register the
     * Bluetooth observers, hide the update-available row, then show the dialog. The capture-mode
     * reply may arrive after the dialog is already visible.
     */
    fun show() {
        refreshRyloRemoteRows()
        RyloAPI.sendGetAllCaptureModesRequest(object : RyloDevice.MessageHandler {
            override fun onMessageResponse(message: RyloMessage.Message?, error: RyloError?) {
                // The reply may come on another thread, so view changes are posted to the main
                // thread.
                DispatchQueue.onMain {
                    // A failed request dims the capture-modes row but does not remove a click
                    // listener set by an earlier successful open.
                    if (error != null) {
                        containerView.findViewById<RelativeLayout>(R.id.capture_modes).alpha = .5f
                    } else {
                        containerView.findViewById<RelativeLayout>(R.id.capture_modes).alpha = 1f

                        // When error is null the code requires a non-null message; a null one
                        // would throw here.
                        val response = message!!.allCaptureModesResponse
                        // Entries are merged into the existing map, so a mode missing from this
                        // reply keeps its earlier value.
                        response.modesList.forEach {
                            lastKnownCaptureModes[it.mode] = it.isEnabled
                        }

                        containerView.findViewById<RelativeLayout>(R.id.capture_modes).setOnClickListener {
                            // A new dialog is built on each tap and shares the map. Later replies
                            // update what the next dialog sees.
                            captureModesDialog = CaptureModesDialog(context, lastKnownCaptureModes)
                            captureModesDialog?.show()
                        }
                    }
                }
            }
        })
        // These handles are overwritten on each show(). Only the dismiss listener releases the
        // previous ones.
        bluetoothEnabledHandler = NotificationCenter.defaultCenter.addObserver("BluetoothStateOnNotification", object : NotificationCenter.Observer {
            override fun onNotification(notification: NotificationCenter.Notification) {
                refreshRyloRemoteRows()
            }
        })
        bluetoothDisabledHandler = NotificationCenter.defaultCenter.addObserver("BluetoothStateOffNotification", object : NotificationCenter.Observer {
            override fun onNotification(notification: NotificationCenter.Notification) {
                refreshRyloRemoteRows()
            }
        })

        // The update-available row starts hidden on every open. It returns only when the presenter
        // calls one of the "available" methods again.
        firmwareUpdateAvailableRow.visibility = View.GONE
        ryloDialog.show()
    }

    fun showFirmwareUpdateNag() {
        fwUpdatePrompt.show()
    }

    fun showFirmwareUpdateInsufficientStorageDialog() {
        insufficientSDStorageDialog.show()
    }

    fun showFirmwareUpdateUnsupSDDialog() {
        unsupSDFirmwareUpdateDialog.show()
    }

    /**
     * Header state for the main upload: it starts at 0 percent, and onFirmwareUploadProgress later
     * rewrites the text. Unlike the Bluetooth variant it starts no rotation, and tapping the chip
     * reopens the update dialog.
     */
    private fun showUpdatingFirmware() {
        firmwareUpdateRow.setBackgroundResource(R.drawable.firmware_update_status_background)
        firmwareUpdateIcon.setImageResource(R.drawable.fw_checking_rotate)
        firmwareUpdateIcon.visibility = View.VISIBLE
        firmwareUpdateText.text = context.getString(R.string.updating, 0)
        firmwareUpdateText.setTextColor(Color.BLACK)
        firmwareUpdateRow.visibility = View.VISIBLE
        firmwareUpdateRow.setOnClickListener {
            updateFwDialog.show()
        }
    }

    /**
     * Bluetooth update state: there is no percentage, and the icon spins until
     * onFirmwareAlreadyLatestVersion calls clearAnimation().
     */
    fun showUpdatingBLEFirmware() {
        firmwareUpdateRow.setBackgroundResource(R.drawable.firmware_update_status_background)
        firmwareUpdateIcon.setImageResource(R.drawable.fw_checking_rotate)
        firmwareUpdateIcon.visibility = View.VISIBLE
        firmwareUpdateText.text = context.getString(R.string.updating_no_percent)
        firmwareUpdateText.setTextColor(Color.BLACK)
        ViewUtils.rotateViewForever(firmwareUpdateIcon, context)
        firmwareUpdateRow.visibility = View.VISIBLE
        firmwareUpdateRow.setOnClickListener {
            updateFwDialog.show()
        }
    }

    /**
     * The presenter returns whether the upload started. When it returns false, the header and the
     * available row are left unchanged.
     */
    private fun tryStartFirmwareUpload() {
        if (presenter.updateCameraFirmware()) {
            showUpdatingFirmware()
            firmwareUpdateAvailableRow.visibility = View.GONE
        }
    }

    private fun tryStartBLEFirmwareUpdate() {
        if (presenter.updateCameraBLEFirmware()) {
            firmwareUpdateAvailableRow.visibility = View.GONE
            showUpdatingBLEFirmware()
        }
    }

    /**
     * When both flags are set, the main firmware update is started before the Bluetooth one. A
     * second tap after the first update has started will then offer the Bluetooth one only if
     * otaAvailable has been cleared.
     */
    private fun onHeaderClicked() {
        if (otaAvailable) {
            tryStartFirmwareUpload()
        } else if (bleAvailable) {
            tryStartBLEFirmwareUpdate()
        }
    }

    /**
     * Marks the main update as available and turns the header into a black "start update" button.
     * The news row is hidden because a newer version is pending.
     */
    fun showFirmwareUpdateAvailable() {
        otaAvailable = true
        firmwareUpdateRow.setBackgroundResource(R.drawable.firmware_update_status_background_black)
        firmwareUpdateIcon.visibility = View.GONE
        firmwareUpdateText.text = context.getText(R.string.start_update)
        firmwareUpdateText.setTextColor(Color.WHITE)
        firmwareUpdateRow.visibility = View.VISIBLE
        firmwareUpdateRow.setOnClickListener {
            onHeaderClicked()
        }
        firmwareUpdateAvailableRow.visibility = View.VISIBLE
        firmwareUpdateCompleteRow.visibility = View.GONE
    }

    /**
     * The Bluetooth version sets only bleAvailable. If otaAvailable is still true, a header tap
     * still starts the main update first.
     */
    fun showBLEFirmwareUpdateAvailable() {
        bleAvailable = true
        firmwareUpdateCompleteRow.visibility = View.GONE
        firmwareUpdateRow.setBackgroundResource(R.drawable.firmware_update_status_background_black)
        firmwareUpdateIcon.visibility = View.GONE
        firmwareUpdateText.text = context.getText(R.string.start_update)
        firmwareUpdateText.setTextColor(Color.WHITE)
        firmwareUpdateRow.visibility = View.VISIBLE
        firmwareUpdateRow.setOnClickListener {
            onHeaderClicked()
        }
        firmwareUpdateAvailableRow.visibility = View.VISIBLE
    }

    /**
     * Final success state: it stops any spinning icon and removes the header click action. The
     * news row appears only if an upload finished in this session and this version's news has not
     * been marked as seen. It is marked at once, so later calls for the same version hide the row.
     */
    fun onFirmwareAlreadyLatestVersion() {
        firmwareUpdateRow.setBackgroundResource(R.drawable.firmware_update_status_background)
        firmwareUpdateIcon.setImageResource(R.drawable.icon_accept)
        firmwareUpdateIcon.visibility = View.VISIBLE
        firmwareUpdateIcon.clearAnimation()
        firmwareUpdateText.text = context.getString(R.string.up_to_date)
        firmwareUpdateText.setTextColor(Color.BLACK)
        firmwareUpdateRow.visibility = View.VISIBLE
        if (presenter.didFirmwareFinishUploadingThisSession()) {
            firmwareUpdateAvailableRow.visibility = View.GONE
            val fwVersion = FirmwareOTAManager.getAvailableFirmwareVersion(context)
            val hasSeenFWNews = ProfileUtils.hasReceivedFWNews(context, fwVersion)
            if (!hasSeenFWNews) {
                firmwareUpdateCompleteRow.visibility = View.VISIBLE
                ProfileUtils.setHasReceivedFWNews(context, fwVersion)
            } else {
                firmwareUpdateCompleteRow.visibility = View.GONE
            }
        }
        firmwareUpdateRow.setOnClickListener(null)
    }

    /**
     * A failed download simply hides the header and clears the main-update flag through
     * hideFirmwareUpdate.
     */
    fun onFirmwareDownloadError() {
        hideFirmwareUpdate()
    }

    /**
     * Percentage is current/total scaled to 100 and rounded; for example, 512 of 2048 bytes shows
     * 25. The presenter must pass a positive total, because 0/0 gives NaN and roundToInt throws on
     * NaN.
     */
    fun onFirmwareDownloadProgress(current: Long, total: Long) {
        val percentDownloaded = ((current.toDouble() / total.toDouble()) * 100).roundToInt()
        logger.d("$current / $total = $percentDownloaded")
        firmwareUpdateRow.setBackgroundResource(R.drawable.firmware_update_status_background)
        firmwareUpdateIcon.setImageResource(R.drawable.fw_download_in_progress)
        firmwareUpdateIcon.visibility = View.VISIBLE
        firmwareUpdateText.text = context.getString(R.string.percent, percentDownloaded)
        firmwareUpdateText.setTextColor(Color.BLACK)
        firmwareUpdateRow.visibility = View.VISIBLE
        firmwareUpdateRow.setOnClickListener(null)
    }

    /**
     * Spins the icon while a check runs; onFirmwareAlreadyLatestVersion stops the spin. The chip
     * is not clickable in this state.
     */
    fun onCheckingForFirmwareUpdate() {
        firmwareUpdateRow.setBackgroundResource(R.drawable.firmware_update_status_background)
        firmwareUpdateIcon.setImageResource(R.drawable.fw_checking_rotate)
        firmwareUpdateIcon.visibility = View.VISIBLE
        firmwareUpdateText.text = context.getString(R.string.checking)
        firmwareUpdateText.setTextColor(Color.BLACK)
        ViewUtils.rotateViewForever(firmwareUpdateIcon, context)
        firmwareUpdateRow.visibility = View.VISIBLE
        firmwareUpdateRow.setOnClickListener(null)
    }

    /**
     * Clears only the main-update flag, but hides the shared header chip even if a Bluetooth
     * update is still flagged.
     */
    fun hideFirmwareUpdate() {
        otaAvailable = false
        firmwareUpdateRow.visibility = View.GONE
        if (fwUpdatePrompt.isShowing()) {
            fwUpdatePrompt.dismiss()
        }
    }

    /**
     * The Bluetooth counterpart of hideFirmwareUpdate: it clears only bleAvailable and closes the
     * Bluetooth prompt.
     */
    fun hideBLEFirmwareUpdate() {
        bleAvailable = false
        firmwareUpdateRow.visibility = View.GONE
        if (bleFwUpdatePrompt.isShowing()) {
            bleFwUpdatePrompt.dismiss()
        }
    }

    /**
     * The error header icon replaces the progress header on the shared dialog. A later upload must
     * go through setFirmwareUploadingState to restore it. When stillNeedsUpdate is true, the
     * header offers the update again.
     */
    fun showFirmwareErrorDialog(stillNeedsUpdate: Boolean) {
        updateFwDialog.setHeaderIcon(R.drawable.icon_close_shadow, true)
                .setCancellable(true)
                .setTitle(R.string.unable_to_update)
                .setSubtitle(R.string.rylo_software_not_updated_issue)
                .setBlackButton(R.string.close) { updateFwDialog.dismiss() }
                .clearRedButton()
                .show()
        if (stillNeedsUpdate) {
            showFirmwareUpdateAvailable()
        }
    }

    /**
     * A low-battery failure always leaves the update offered again, since the firmware was not
     * applied.
     */
    fun showFirmwareBatteryErrorDialog() {
        updateFwDialog.setHeaderIcon(R.drawable.icon_close_shadow, true)
                .setCancellable(true)
                .setTitle(R.string.unable_to_update)
                .setSubtitle(R.string.rylo_firmware_battery_low)
                .setBlackButton(R.string.close) { updateFwDialog.dismiss() }
                .clearRedButton()
                .show()
        showFirmwareUpdateAvailable()
    }

    /**
     * Resets the progress ring to 0 and fully restores the upload layout: header, texts and
     * dismiss button. This overwrites whatever an error or installing state left on the shared
     * dialog.
     */
    fun setFirmwareUploadingState() {
        fwUpdateProgressView.setProgress(0f)
        updateFwDialog.setCancellable(false)
                .setHeaderView(fwUpdateProgressView)
                .setCancellable(true)
                .setTitle(R.string.rylo_is_updating)
                .setSubtitle(R.string.uploading_fw_label)
                .setBlackButton(R.string.dismiss) { updateFwDialog.dismiss() }
                .clearRedButton()
                .show()
    }

    /**
     * Installing on the Bluetooth path has no progress, so the header is removed. A reconnect
     * footer is added because the camera restarts during installation.
     */
    fun setBLEFirmwareInstallingState() {
        updateFwDialog
                .removeHeaderView()
                .setTitle(R.string.rylo_is_updating)
                .setSubtitle(R.string.this_will_take_several_minutes)
                .setFooter(R.string.reconnect_rylo)
                .setCancellable(true)
                .show()
    }

    /**
     * The same integer percentage drives both the header text and the progress ring.
     */
    fun onFirmwareUploadProgress(progress: Int) {
        firmwareUpdateText.text = context.getString(R.string.updating, progress)
        fwUpdateProgressView.setProgress(progress)
    }

    /**
     * Unlike the Bluetooth variant, this does not call show() and does not change the title. It
     * only changes a dialog that is already open, or the content the next show() will display.
     */
    fun setFirmwareInstallingState() {
        updateFwDialog.removeHeaderView()
                .setSubtitle(R.string.this_will_take_several_minutes)
                .setFooter(R.string.reconnect_rylo)
                .setCancellable(true)
    }

    /**
     * Closes the main dialog, which also releases the Bluetooth observers, plus the format,
     * storage, unsupported-card and capture-modes dialogs. The firmware prompts and the update
     * dialog are closed through dismissFWUpdateIfShowing and the hide methods.
     */
    fun dismiss() {
        ryloDialog.dismiss()
        formatRyloDialog.dismiss()
        insufficientSDStorageDialog.dismiss()
        unsupSDFirmwareUpdateDialog.dismiss()
        captureModesDialog?.dismiss()
    }
}
