/*
 * Shows a remote-control dialog that mirrors a connected camera's status screen (battery, capture
 * mode, SD card, display text and link state) and lets the user fire the shutter or cycle through
 * capture modes. show() draws a blank default screen with both buttons disabled, registers two
 * NotificationCenter observers and a RyloDevice listener, then opens the dialog; the dismiss
 * listener undoes those registrations. Device state comes in through a device-info request (on BLE
 * connect or a USB charger change), device event notifications and Bluetooth strength
 * notifications, all applied to views on the main thread. The lastKnown* fields hold the latest
 * device state that these handlers share. The button handlers disable both buttons before sending
 * a request and re-enable them themselves only on error; otherwise later device events or
 * refreshed info turn them back on.
 */
package com.obtenor.selene.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.obtenor.androidcommons.api.RyloAPI
import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.androidcommons.api.RyloBluetoothAccessory
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.selene.R
import com.obtenor.selene.ui.modal.RyloDialog

import kotlinx.android.extensions.LayoutContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * coroutineScope runs the delayed shutter reset and device refresh, captureModes maps each mode to
 * whether it may be offered, and dismissCallback runs once the dialog's dismiss listener fires.
 */
class RyloRemoteDialog(private val coroutineScope: CoroutineScope,
                       val context: Context,
                       captureModes: Map<RyloMessage.CaptureMode, Boolean>,
                       private val dismissCallback: () -> Unit) :
        RyloDevice.Listener,
        LayoutContainer {

    /**
     * Inflated without a parent, then handed to RyloDialog as its content in init; every view
     * lookup in this class goes through it.
     */
    override val containerView: View = LayoutInflater.from(context).inflate(R.layout.rylo_remote, null)

    /**
     * Handles are kept so the dismiss listener can release them and stop updates reaching the
     * views; they stay null until show() runs.
     */
    private var deviceNotificationObserver: NotificationCenter.ObserverHandle? = null
    private var bluetoothStringObserver: NotificationCenter.ObserverHandle? = null

    /**
     * Filled from the device-info response.
     */
    internal var cachedSerialNumber: String? = null
    /**
     * Starts as SD_CARD_UNKNOWN, which refreshDeviceInfo treats as having no earlier state, so the
     * first report of a present card does not call onSDStateChanged.
     */
    internal var lastKnownSDState: RyloMessage.SdState = RyloMessage.SdState.SD_CARD_UNKNOWN
    /**
     * Used as the level when charging start or stop notifications redraw the battery icon, since
     * those events carry no level of their own.
     */
    internal var lastKnownBatteryState: Int = 0
    internal var lastKnownChargingState: Boolean = false
    /**
     * When above zero, the shutter stays enabled during a still capture so the timed photo can be
     * cancelled.
     */
    internal var currentPhotoDelaySeconds: Int = 0

    // Cached values to allow for resetting button colors. Disabled color should come from RyloDialog stuff.
    internal var shutterButtonColor: Int = -1 // initialized in init{ }
    internal var modeButtonColor: Int = -1 // initialized in init{ }

    private val ryloRemoteDialog = RyloDialog(context)
    internal val logger = Logger(RyloRemoteDialog::class.java)

    /**
     * Fixed in init; its order is the order onChangeMode cycles through.
     */
    private val validCaptureModes: List<RyloMessage.CaptureMode>
    internal var lastKnownCaptureMode: RyloMessage.CaptureMode = RyloMessage.CaptureMode.UNRECOGNIZED
    internal var lastDisplayString = ""

    /**
     * Colors are set first because setButtonVisibility reads them whenever the buttons are
     * enabled.
     */
    init {
        shutterButtonColor = context.getColor(R.color.colorAccent)
        modeButtonColor = Color.BLACK

        containerView.findViewById<TextView>(R.id.shutter_button).setOnClickListener {
            onShutterButtonPressed()
        }

        containerView.findViewById<TextView>(R.id.mode_button).setOnClickListener {
            onChangeMode()
        }

        // The close button only dismisses; all cleanup happens in the dismiss listener, which runs
        // whichever way the dialog is closed.
        ryloRemoteDialog.setContent(containerView)
                .setBlackButton(R.string.close) {
                    ryloRemoteDialog.dismiss()
                }
                .setOnDismissListener {
                    // Clean up notification watchers
                    deviceNotificationObserver?.release()
                    // Nulling after release keeps a later dismiss from releasing the same handle
                    // twice.
                    deviceNotificationObserver = null
                    bluetoothStringObserver?.release()
                    bluetoothStringObserver = null
                    dismissCallback()
                    // Removing the listener stops connect and disconnect callbacks from touching
                    // this dialog's views after it is gone.
                    RyloDevice.removeListener(this)
                }

        // Default modes list when none are supplied; otherwise only the enabled, supported modes
        validCaptureModes =
                if (captureModes.isEmpty()) {
                    listOf(RyloMessage.CaptureMode.Video360,
                            RyloMessage.CaptureMode.Still,
                            RyloMessage.CaptureMode.Video180)
                } else {
                    val defaultList = listOf(RyloMessage.CaptureMode.Video360_6K,
                            RyloMessage.CaptureMode.Video360,
                            RyloMessage.CaptureMode.Video180,
                            RyloMessage.CaptureMode.Video180_Rear,
                            RyloMessage.CaptureMode.Still)

                    // The result keeps the map's iteration order, not defaultList's; for example
                    // {Still: true, Video360: true, Video180: false} gives [Still, Video360].
                    captureModes.filter { (key, value) ->
                        value && defaultList.contains(key)
                    }.keys.toList()
                }

        // Until device info or a mode notification arrives, onChangeMode sees this mode as absent
        // from the list and starts from index 0.
        lastKnownCaptureMode = RyloMessage.CaptureMode.UNRECOGNIZED
    }

    /**
     * Resets the screen to defaults, wires up the observers and listener, then shows the dialog;
     * live values replace the defaults once refreshDeviceInfo or device events arrive.
     */
    fun show() {
        // Set default screen
        containerView.findViewById<LinearLayout>(R.id.oled_view)
                .setBackgroundResource(R.drawable.oled_screen_black)

        containerView.findViewById<ImageView>(R.id.battery_image)
                .setImageResource(R.drawable.oledicon_battery0)

        setCaptureModeImage(R.drawable.oledmode_3604k)

        containerView.findViewById<ImageView>(R.id.capture_mode_image)
                .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        containerView.findViewById<TextView>(R.id.rylo_remote_display).text = ""

        // Disable buttons
        containerView.findViewById<TextView>(R.id.shutter_button).apply { setButtonVisibility(this, shutterButtonColor, false) }
        // Buttons start disabled and are enabled only after device info or an SD card event
        // reports a present card.
        containerView.findViewById<TextView>(R.id.mode_button).apply { setButtonVisibility(this, modeButtonColor, false) }

        // Add watchers to detect changes from accessory
        deviceNotificationObserver = NotificationCenter.defaultCenter.addObserver("RyloDevice.EventNotificationName", object : NotificationCenter.Observer {
            override fun onNotification(notification: NotificationCenter.Notification) {
                // Notifications may be posted from any thread, so the handling is moved to the
                // main thread where Android views must be touched.
                DispatchQueue.onMain {
                    onDeviceEvent(notification)
                }
            }
        })

        bluetoothStringObserver = NotificationCenter.defaultCenter.addObserver("RyloDevice.BluetoothStrengthNotification", object : NotificationCenter.Observer {
            override fun onNotification(notification: NotificationCenter.Notification) {
                DispatchQueue.onMain {
                    // The payload is cast directly, so this observer expects the notification to
                    // carry a BluetoothStrength value.
                    updateBluetoothStrength(notification.extraData as RyloBluetoothAccessory.BluetoothStrength)
                }
            }
        })

        val connectionStatus = containerView.findViewById<ImageView>(R.id.connection_status_image)
        // BLE gets the wireless icon; any other device type gets the cable icon.
        connectionStatus.setImageResource(if (RyloDevice.getCurrentDeviceType() == RyloAccessory.AccessoryType.BLE) R.drawable.wireless_connection else R.drawable.sync_cable)

        // Registered before the dialog opens so that a BLE onDeviceConnected callback can start
        // the first refreshDeviceInfo.
        RyloDevice.addListener(this)
        ryloRemoteDialog.show()
    }

    /**
     * Both buttons are disabled so the request cannot be sent twice; on success they stay disabled
     * until a record or SD event enables them again.
     */
    private fun onShutterButtonPressed() {
        containerView.findViewById<TextView>(R.id.shutter_button).apply { setButtonVisibility(this, shutterButtonColor, false) }
        containerView.findViewById<TextView>(R.id.mode_button).apply { setButtonVisibility(this, modeButtonColor, false) }

        RyloAPI.sendShutterActionRequest(object : RyloDevice.MessageHandler {
            override fun onMessageResponse(message: RyloMessage.Message?,
                                           e: RyloError?) {
                // Only the error path is handled; a successful response is ignored and the UI
                // waits for device notifications.
                if (e != null) {
                    DispatchQueue.onMain {
                        logger.e(e.errorMessage)

                        containerView.findViewById<TextView>(R.id.shutter_button).apply { setButtonVisibility(this, shutterButtonColor, true) }
                        containerView.findViewById<TextView>(R.id.mode_button).apply { setButtonVisibility(this, modeButtonColor, true) }
                    }
                }
            }
        })
    }

    /**
     * Asks the device to switch to the next valid mode, wrapping around. With [Video360, Still,
     * Video180], Still (index 1) sends Video180 and Video180 (index 2) sends (2+1)%3 = 0,
     * Video360; an unknown mode (index -1) counts as 0 and sends Still.
     */
    private fun onChangeMode() {
        // With one valid mode that is already active there is nothing to switch to, so the buttons
        // are left as they are.
        if (validCaptureModes.size == 1 && lastKnownCaptureMode == validCaptureModes.first()) {
            return
        }

        containerView.findViewById<TextView>(R.id.shutter_button).apply { setButtonVisibility(this, shutterButtonColor, false) }
        containerView.findViewById<TextView>(R.id.mode_button).apply { setButtonVisibility(this, modeButtonColor, false) }

        val current = validCaptureModes.indexOf(lastKnownCaptureMode)
        val safeCurrent = if (current < 0) {
            0
        } else {
            current
        }

        RyloAPI.sendSetCaptureModeRequest(validCaptureModes[(safeCurrent + 1) % validCaptureModes.size], object : RyloDevice.MessageHandler {
            override fun onMessageResponse(message: RyloMessage.Message?,
                                           e: RyloError?) {
                if (e != null) {
                    DispatchQueue.onMain {
                        logger.e(e.errorMessage)

                        containerView.findViewById<TextView>(R.id.shutter_button).apply { setButtonVisibility(this, shutterButtonColor, true) }
                        containerView.findViewById<TextView>(R.id.mode_button).apply { setButtonVisibility(this, modeButtonColor, true) }
                    }
                }
            }
        })
    }

    /**
     * Sets the shutter label and screen color from the recording state, using lastKnownCaptureMode
     * to pick still or video wording, so the mode must be current before this is called.
     */
    internal fun updateShutterButtonWithRecordingState(isRecording: Boolean) {
        val isStill = (lastKnownCaptureMode == RyloMessage.CaptureMode.Still)

        if (isRecording) {
            containerView.findViewById<TextView>(R.id.shutter_button).setText(if (isStill) R.string.cancel_photo_capture else R.string.stop_recording)
            containerView.findViewById<LinearLayout>(R.id.oled_view).setBackgroundResource(R.drawable.oled_screen_red)
        } else {
            containerView.findViewById<TextView>(R.id.shutter_button).setText(if (isStill) R.string.take_photo else R.string.start_recording)
            containerView.findViewById<LinearLayout>(R.id.oled_view).setBackgroundResource(R.drawable.oled_screen_black)
        }

        containerView.findViewById<TextView>(R.id.shutter_button)
                .apply { setButtonVisibility(this, shutterButtonColor, !isRecording || lastKnownCaptureMode != RyloMessage.CaptureMode.Still || currentPhotoDelaySeconds > 0) }
        // Mode changes are blocked only while recording.
        containerView.findViewById<TextView>(R.id.mode_button).apply { setButtonVisibility(this, modeButtonColor, !isRecording) }
    }

    /**
     * Requests full device state and applies it to the fields and views; it is called on BLE
     * connect and after a USB charger state change.
     */
    private fun refreshDeviceInfo() {
        RyloAPI.sendDeviceInfoRequest(object : RyloDevice.MessageHandler {
            override fun onMessageResponse(message: RyloMessage.Message?,
                                           e: RyloError?) {
                // An error is logged and a missing message is dropped quietly; in both cases no
                // state changes.
                if (e != null || message == null) {
                    if (e != null) logger.e(e.errorMessage)
                    return
                }

                // The response handler may run off the main thread, so all field and view updates
                // are posted to it together.
                DispatchQueue.onMain {
                    val info = message.deviceInfoResponse
                    currentPhotoDelaySeconds = info.currentPhotoDelaySeconds

                    // Computed before lastKnownSDState is overwritten below. A state without a card
                    // always triggers onSDStateChanged; a present card triggers it only on a change
                    // from an already known state.
                    var shouldSDBeUpdated =
                        info.sdState != RyloMessage.SdState.SD_CARD_PRESENT
                                || (lastKnownSDState != RyloMessage.SdState.SD_CARD_UNKNOWN
                                && lastKnownSDState != info.sdState)
                    // Assigned before the UI calls below, which read lastKnownCaptureMode and
                    // lastKnownSDState.
                    lastKnownCaptureMode = info.captureMode
                    lastKnownSDState = info.sdState
                    lastKnownChargingState = info.isCharging
                    lastKnownBatteryState = info.batteryLevel
                    cachedSerialNumber = info.serialNumber
                    lastDisplayString = info.currentDisplayString
                    containerView.findViewById<TextView>(R.id.rylo_remote_display).text = lastDisplayString

                    updateChargeIconWithLevel(info.batteryLevel, info.isCharging)

                    // Update UI
                    updateModeIconWithMode(lastKnownCaptureMode, false)
                    updateShutterButtonWithRecordingState(info.isRecording)

                    // When this is false the buttons keep the state that
                    // updateShutterButtonWithRecordingState just set.
                    if (shouldSDBeUpdated) {
                        onSDStateChanged(lastKnownSDState)
                    }
                }
            }
        })
    }

    /**
     * Keeps a button's enabled flag and text color in step: enabledColor when enabled, the
     * textview_disabled resource color otherwise.
     */
    internal fun setButtonVisibility(textView: TextView, enabledColor: Int, isEnabled: Boolean) {
        textView.isEnabled = isEnabled

        if (isEnabled) {
            textView.setTextColor(enabledColor)
        } else {
            textView.setTextColor(context.getColor(R.color.textview_disabled))
        }
    }

    /**
     * A present card enables both buttons, tints the mode icon white and restores
     * lastDisplayString; any other state, including unknown, disables both buttons, greys the icon
     * and shows the no_sd text.
     */
    internal fun onSDStateChanged(sdState: RyloMessage.SdState) {
        when (sdState) {
            RyloMessage.SdState.SD_CARD_PRESENT -> {
                containerView.findViewById<TextView>(R.id.shutter_button)
                        .apply { setButtonVisibility(this, shutterButtonColor, true) }
                containerView.findViewById<TextView>(R.id.mode_button)
                        .apply { setButtonVisibility(this, modeButtonColor, true) }
                containerView.findViewById<ImageView>(R.id.capture_mode_image)
                        .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

                containerView.findViewById<TextView>(R.id.rylo_remote_display)
                        .text = lastDisplayString
            }
            else -> {
                containerView.findViewById<TextView>(R.id.shutter_button)
                        .apply { setButtonVisibility(this, shutterButtonColor, false) }
                containerView.findViewById<TextView>(R.id.mode_button)
                        .apply { setButtonVisibility(this, modeButtonColor, false) }
                containerView.findViewById<ImageView>(R.id.capture_mode_image)
                        .setColorFilter(context.getColor(R.color.colorDisabled), PorterDuff.Mode.SRC_IN)
                containerView.findViewById<TextView>(R.id.rylo_remote_display)
                        .setText(R.string.no_sd)
            }
        }
    }

    /**
     * Maps a strength level to its status text; UNKNOWN leaves the current text in place.
     */
    internal fun updateBluetoothStrength(bluetoothStrength: RyloBluetoothAccessory.BluetoothStrength) {
        val statusText = containerView.findViewById<TextView>(R.id.connection_status_text)
        when (bluetoothStrength) {
            RyloBluetoothAccessory.BluetoothStrength.STRONG -> {
                statusText.setText(R.string.ble_connection_strong)
            }
            RyloBluetoothAccessory.BluetoothStrength.GOOD -> {
                statusText.setText(R.string.ble_connection_good)
            }
            RyloBluetoothAccessory.BluetoothStrength.WEAK -> {
                statusText.setText(R.string.ble_connection_weak)
            }
            RyloBluetoothAccessory.BluetoothStrength.UNKNOWN -> {

            }
        }
    }

    /**
     * Charging hides the static battery image and starts the charging drawable as an animation,
     * which works only if that resource is an animation list; otherwise the level picks one of
     * four images.
     */
    internal fun updateChargeIconWithLevel(level: Int, isCharging: Boolean) {
        if (isCharging) {
            containerView.findViewById<ImageView>(R.id.battery_charging).visibility = View.VISIBLE
            containerView.findViewById<ImageView>(R.id.battery_image).visibility = View.GONE
            containerView.findViewById<ImageView>(R.id.battery_charging).setBackgroundResource(R.drawable.oledicon_batterycharging)

            (containerView.findViewById<ImageView>(R.id.battery_charging).background as AnimationDrawable).start()
        } else {
            containerView.findViewById<ImageView>(R.id.battery_charging).visibility = View.GONE
            containerView.findViewById<ImageView>(R.id.battery_image).visibility = View.VISIBLE

            containerView.findViewById<ImageView>(R.id.battery_image)
                    .setImageResource(
                            when (level) {
                                in 0..25 -> {
                                    R.drawable.oledicon_battery1
                                }
                                in 25..50 -> {
                                    R.drawable.oledicon_battery2
                                }
                                in 50..75 -> {
                                    R.drawable.oledicon_battery3
                                }
                                else -> {
                                    R.drawable.oledicon_battery4
                                }
                            })
        }
    }

    /**
     * Sets the mode icon and default shutter label for a mode; passing true also re-enables both
     * buttons, as the mode-change notification does when the request from onChangeMode has
     * completed.
     */
    internal fun updateModeIconWithMode(mode: RyloMessage.CaptureMode, shouldUpdateButtonVisibility: Boolean) {
        if (shouldUpdateButtonVisibility) {
            containerView.findViewById<TextView>(R.id.shutter_button)
                    .apply { setButtonVisibility(this, shutterButtonColor, true) }
            containerView.findViewById<TextView>(R.id.mode_button)
                    .apply { setButtonVisibility(this, modeButtonColor, true) }
        }

        // The tint follows the SD state so the icon stays greyed while no card is present.
        val modeImageMask = if (lastKnownSDState == RyloMessage.SdState.SD_CARD_PRESENT)
            Color.WHITE else
            context.getColor(R.color.colorDisabled)

        when (mode) {
            RyloMessage.CaptureMode.Video360_6K -> {
                containerView.findViewById<TextView>(R.id.shutter_button).setText(R.string.start_recording)
                setCaptureModeImage(R.drawable.oledmode_360_58)
            }

            RyloMessage.CaptureMode.Video360 -> {
                containerView.findViewById<TextView>(R.id.shutter_button).setText(R.string.start_recording)
                setCaptureModeImage(R.drawable.oledmode_3604k)
            }

            RyloMessage.CaptureMode.Video180 -> {
                containerView.findViewById<TextView>(R.id.shutter_button).setText(R.string.start_recording)
                setCaptureModeImage(R.drawable.oledmode_180front)
            }

            RyloMessage.CaptureMode.Video180_Rear -> {
                containerView.findViewById<TextView>(R.id.shutter_button).setText(R.string.start_recording)
                setCaptureModeImage(R.drawable.oledmode_180rear)
            }

            RyloMessage.CaptureMode.Still -> {
                containerView.findViewById<TextView>(R.id.shutter_button).setText(R.string.take_photo)
                setCaptureModeImage(R.drawable.oledmode_photo)
            }

            else -> {
                containerView.findViewById<TextView>(R.id.shutter_button).setText(R.string.start_recording)
                setCaptureModeImage(R.drawable.oledmode_3604k)
            }
        }

        // The tint is posted to the view's queue, so it is applied on a later UI-thread pass
        // rather than inline.
        containerView.findViewById<ImageView>(R.id.capture_mode_image).post {
            containerView.findViewById<ImageView>(R.id.capture_mode_image).setColorFilter(modeImageMask)
        }
    }

    /**
     * The rear 180 image is aligned to the end of the view and every other image to the start.
     */
    private fun setCaptureModeImage(imageResource: Int) {
        containerView.findViewById<ImageView>(R.id.capture_mode_image)
                .setImageResource(imageResource)
        if (imageResource == R.drawable.oledmode_180rear) {
            containerView.findViewById<ImageView>(R.id.capture_mode_image)
                    .scaleType = ImageView.ScaleType.FIT_END
        } else {
            containerView.findViewById<ImageView>(R.id.capture_mode_image)
                    .scaleType = ImageView.ScaleType.FIT_START
        }
    }

    /**
     * Runs on the main thread through the observer in show(); the payload is cast to
     * DeviceNotification, and a null notification type returns before any update.
     */
    internal fun onDeviceEvent(notification: NotificationCenter.Notification) {
        val note = notification.extraData as RyloMessage.DeviceNotification
        logger.d("Notification " + note.notificationType)

        when (note.notificationType ?: return) {
            RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_CHARGING_DID_START -> {
                lastKnownChargingState = true
                updateChargeIconWithLevel(lastKnownBatteryState, true)
            }

            RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_CHARGING_DID_STOP -> {
                lastKnownChargingState = false
                updateChargeIconWithLevel(lastKnownBatteryState, false)
            }

            RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_BATTERY_PERCENT_DID_CHANGE -> {
                // Draws the new level from the notification with the last known charging state.
                updateChargeIconWithLevel(note.notificationValue, lastKnownChargingState)
            }

            RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_MODE_DID_CHANGE -> {
                // The notification value is the mode's protobuf enum number, converted back to a
                // CaptureMode.
                lastKnownCaptureMode = RyloMessage.CaptureMode.forNumber(note.notificationValue)
                updateModeIconWithMode(lastKnownCaptureMode, true)
            }

            RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_RECORD_DID_START -> {
                updateShutterButtonWithRecordingState(true)
            }

            RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_RECORD_DID_STOP,
            RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_STILL_CAPTURE_DONE -> {
                // Reset the shutter button after a short delay
                coroutineScope.launch(Dispatchers.Main) {
                    // The shutter resets 150 ms after the stop or capture-done event, on the main
                    // dispatcher, and the scope owns the coroutine.
                    delay(150)
                    logger.d("updateShutterButtonWithRecordingState")
                    updateShutterButtonWithRecordingState(false)
                }
            }

            RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_RECORD_DID_FAIL -> {
                // A failed recording resets the shutter right away, without the delay used above.
                updateShutterButtonWithRecordingState(false)
            }

            RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_SD_CARD_STATE_CHANGED -> {
                // The notification value is the SD state's enum number; storing it first keeps the
                // mode icon tint in step with the card.
                lastKnownSDState = RyloMessage.SdState.forNumber(note.notificationValue)
                onSDStateChanged(lastKnownSDState)
            }

            RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_DISPLAY_STRING_CHANGED -> {
                containerView.findViewById<TextView>(R.id.rylo_remote_display).text = note.notificationString
            }

            RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_USB_CHARGER_STATE_CHANGED -> {
                // Refreshes 100 ms after the event; refreshDeviceInfo only sends a request, and
                // its handler posts view updates to the main thread, so the IO dispatcher never
                // touches views.
                coroutineScope.launch(Dispatchers.IO) {
                    delay(100)
                    refreshDeviceInfo()
                }
            }

            else -> {
            }
        }
    }

    /**
     * A background callback, so the UI changes are posted to the main thread: both buttons are
     * disabled, the status icon is tinted with the accent color and the text reports a lost
     * connection.
     */
    override fun onDeviceDisconnectedBackground(device: RyloDevice) {
        DispatchQueue.onMain {
            // Disable buttons
            containerView.findViewById<TextView>(R.id.shutter_button).apply { setButtonVisibility(this, shutterButtonColor, false) }
            containerView.findViewById<TextView>(R.id.mode_button).apply { setButtonVisibility(this, modeButtonColor, false) }

            containerView.findViewById<ImageView>(R.id.connection_status_image)
                    .setColorFilter(context.getColor(R.color.colorAccent))

            containerView.findViewById<TextView>(R.id.connection_status_text)
                    .text = context.getText(R.string.ble_connection_lost)
        }
    }

    /**
     * A BLE connection clears the lost tint, shows weak strength until a strength notification
     * arrives and pulls fresh device info; a USB connection closes the dialog through the normal
     * dismiss cleanup; other device types are ignored.
     */
    override fun onDeviceConnected(device: RyloDevice) {
        if (device.type == RyloAccessory.AccessoryType.BLE) {
            containerView.findViewById<ImageView>(R.id.connection_status_image)
                    .setColorFilter(null)

            containerView.findViewById<TextView>(R.id.connection_status_text)
                    .text = context.getText(R.string.ble_connection_weak)
            refreshDeviceInfo()
        } else if (device.type == RyloAccessory.AccessoryType.USB) {
            ryloRemoteDialog.dismiss()
        }
    }

}
