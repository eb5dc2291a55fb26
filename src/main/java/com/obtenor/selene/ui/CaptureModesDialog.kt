/*
 * Shows a dialog with one row per capture mode, and a second dialog that reports failed changes.
 * The caller's map decides each row's state. A mode missing from the map gets a dimmed row
 * labelled off, with no selector icon and no click handling. A present mode's row toggles on
 * click: it sends a request with the flipped value. Only an error-free reply updates the map and
 * the row's label; otherwise the error dialog is filled with one of two message sets and shown.
 */
package com.obtenor.selene.ui

import android.content.Context
import android.view.View
import android.widget.TextView

import com.obtenor.androidcommons.api.RyloAPI
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.proto.RyloMessage.CaptureMode
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.selene.ui.modal.RyloDialog

/**
 * captureModes is changed in place after each successful toggle, so the caller's map reflects the
 * device's accepted state.
 */
class CaptureModesDialog(val context: Context,
                         private val captureModes: MutableMap<RyloMessage.CaptureMode, Boolean>) {

    private val dialog = RyloDialog(context)

    /**
     * One error dialog is reused for every failure; its text is replaced just before each show.
     */
    private val errorRyloDialog: RyloDialog = RyloDialog(context)

    init {
        errorRyloDialog.setCancellable(true)
                .setHeaderIcon(com.obtenor.selene.R.drawable.oledmode_empty, true)
                .setBlackButton(com.obtenor.selene.R.string.close, {
                    errorRyloDialog.dismiss()
                })

    }

    init {
        val dialogView = View.inflate(context, com.obtenor.selene.R.layout.capture_modes_dialog, null)
        dialog.setTitle(com.obtenor.selene.R.string.capture_modes)
                .setBlackButton(com.obtenor.selene.R.string.close) {
                    dialog.dismiss()
                }
                .setContent(dialogView)
                .setCancellable(true)

        // Each call binds one row's views to one mode; five rows are bound in total.
        initializeRow(dialogView,
                com.obtenor.selene.R.id.three_sixty_58k,
                com.obtenor.selene.R.id.five_eight_k_label,
                com.obtenor.selene.R.id.five_eight_k_selector_icon,
                CaptureMode.Video360_6K)
        initializeRow(dialogView,
                com.obtenor.selene.R.id.three_sixty_4k,
                com.obtenor.selene.R.id.four_k_label,
                com.obtenor.selene.R.id.four_k_selector_icon,
                CaptureMode.Video360)
        initializeRow(dialogView,
                com.obtenor.selene.R.id.one_eighty_front,
                com.obtenor.selene.R.id.one_eighty_front_label,
                com.obtenor.selene.R.id.one_eighty_front_selector_icon,
                CaptureMode.Video180)
        initializeRow(dialogView,
                com.obtenor.selene.R.id.one_eighty_back,
                com.obtenor.selene.R.id.one_eighty_back_label,
                com.obtenor.selene.R.id.one_eighty_back_selector_icon,
                CaptureMode.Video180_Rear)
        initializeRow(dialogView,
                com.obtenor.selene.R.id.panorama_photo,
                com.obtenor.selene.R.id.panorama_photo_label,
                com.obtenor.selene.R.id.panorama_photo_selector_icon,
                CaptureMode.Still)
    }

    private fun initializeRow(dialogView: View,
                              rowId: Int,
                              textLabelId: Int,
                              selectorIconId: Int,
                              captureMode: CaptureMode) {
        val row = dialogView.findViewById<View>(rowId)
        val textLabel = dialogView.findViewById<TextView>(textLabelId)
        val selectorIcon = dialogView.findViewById<View>(selectorIconId)

        // Null means the mode is absent from the map; both true and false produce a clickable row.
        val value = captureModes[captureMode]

        if (value == null) {
            row.alpha = 0.5f
            textLabel.text = context.getString(com.obtenor.selene.R.string.off)
            selectorIcon.visibility = View.GONE
            return
        }
        // The listener is added only for modes present at setup, which is what the non-null
        // assertions in toggleValue rely on.
        row.setOnClickListener { toggleValue(captureMode, textLabel) }

        textLabel.text = if (value) context.getString(com.obtenor.selene.R.string.on) else context.getString(com.obtenor.selene.R.string.off)
    }

    private fun toggleValue(mode: CaptureMode, textView: TextView) {
        // enable is read before the request, and the map changes only on success. Clicks made
        // before a reply arrives therefore all send the same value.
        val enable = !captureModes[mode]!!
        RyloAPI.sendSetCaptureModeEnabledRequest(mode, !captureModes[mode]!!, object : RyloDevice.MessageHandler {
            override fun onMessageResponse(message: RyloMessage.Message?, e: RyloError?) {
                // All dialog and label changes are done inside DispatchQueue.onMain.
                DispatchQueue.onMain {
                    if (e != null) {
                        // 19: the request would leave no capture mode active
                        if (e.errorCode == 19) {
                            // Both branches set the title, subtitle and footer, so no text from an
                            // earlier failure carries over.
                            errorRyloDialog.setTitle(com.obtenor.selene.R.string.mode_needed)
                                    .setSubtitle(com.obtenor.selene.R.string.need_at_least_one_active)
                                    .setFooter(com.obtenor.selene.R.string.last_mode_enabled)
                        } else {
                            errorRyloDialog.setTitle(com.obtenor.selene.R.string.somethings_wrong)
                                    .setSubtitle(com.obtenor.selene.R.string.failed_to_change_capture_mode)
                                    .setFooter(com.obtenor.selene.R.string.please_try_again)
                        }
                        errorRyloDialog.show()
                    } else {
                        // The stored value and the label change together and only after the device
                        // accepts the change.
                        captureModes[mode] = enable
                        textView.text = if (enable) context.getString(com.obtenor.selene.R.string.on) else context.getString(com.obtenor.selene.R.string.off)
                    }
                }
            }
        })
    }


    /**
     * Closes the error dialog too, so neither dialog stays open after this call.
     */
    fun dismiss() {
        dialog.dismiss()
        errorRyloDialog.dismiss()
    }

    fun show() {
        dialog.show()
    }
}
