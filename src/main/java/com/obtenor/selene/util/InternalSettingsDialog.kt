/*
 * Builds and shows a settings dialog of internal flags and state resets, only in debuggable
 * builds. showIfDebug inflates the layout, binds each switch to an InternalBooleanSetting through
 * setupSwitch, attaches one listener per button, then shows the dialog. Every button listener
 * except CrashButtonListener ends by calling showMessageAndDismiss, so they all close the single
 * internalMagentaDialog created with this instance.
 */
package com.obtenor.selene.util

import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.Toast
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.R
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.ui.modal.RyloDialog

/**
 * A dialog of internal debug settings.
 */
class InternalSettingsDialog(val activity: BaseActivity) {

    /**
     * Tagged with InternalSettings rather than this class; internal so listeners such as
     * RyloPairingResetListener can log through it.
     */
    internal val logger = Logger(InternalSettings::class.java)

    /**
     * Created once per instance and shared: showIfDebug fills and shows it, and
     * showMessageAndDismiss and DismissDialogFunction close it.
     */
    internal val internalMagentaDialog = RyloDialog(activity)

    /**
     * Common ending for the button actions: a long toast with the message, then dismissal of the
     * shared dialog.
     */
    internal fun showMessageAndDismiss(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        internalMagentaDialog.dismiss()
    }

    fun showIfDebug() {
        // Masks the debuggable bit out of the application flags; when it is clear, returns before
        // inflating anything, so builds not marked debuggable never show the dialog.
        if (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        // Inflated with a null parent because the view is handed to the dialog through setContent
        // below, not attached to a container.
        val root = activity.layoutInflater.inflate(R.layout.dialog_internal_settings, null)
        // Each switch shows its setting's stored value and writes changes back immediately; see
        // setupSwitch.
        setupSwitch(root, R.id.thumbnail_cache_switch, InternalBooleanSetting.ThumbnailCache)
        setupSwitch(root, R.id.learn_more_staging_server_switch, InternalBooleanSetting.LearnMoreStagingServer)
        setupSwitch(root, R.id.always_download_ota_switch, InternalBooleanSetting.AlwaysDownloadOTA)
        setupSwitch(root, R.id.always_prompt_fw_update_switch, InternalBooleanSetting.AlwaysPromptFWUpdate)
        setupSwitch(root, R.id.ring_buffer_visualizer_switch, InternalBooleanSetting.ShowRingBufferVisualizer)
        // Each listener gets this instance so it can reach the activity and call
        // showMessageAndDismiss when done.
        root.findViewById<View>(R.id.nux_reset_button).setOnClickListener(NuxResetListener(this))
        root.findViewById<View>(R.id.editor_nux_reset_button).setOnClickListener(EditorNuxResetListener(this))
        root.findViewById<View>(R.id.news_reset_button).setOnClickListener(NewsResetListener(this))
        root.findViewById<View>(R.id.firmware_news_reset_button).setOnClickListener(FirmwareNewsResetListener(this))
        root.findViewById<View>(R.id.firmware_ota_remove_button).setOnClickListener(FirmwareOtaRemoveListener(this))
        root.findViewById<View>(R.id.ble_firmware_cache_clear_button).setOnClickListener(BleFirmwareCacheClearListener(this))
        root.findViewById<View>(R.id.learn_more_count_reset_button).setOnClickListener(LearnMoreCountResetListener(this))
        root.findViewById<View>(R.id.learn_more_footer_reset_button).setOnClickListener(LearnMoreFooterResetListener(this))
        root.findViewById<View>(R.id.library_playground_reset_button).setOnClickListener(LibraryPlaygroundResetListener(this))
        root.findViewById<View>(R.id.reset_prompt_button).setOnClickListener(ResetPromptListener(this))
        root.findViewById<View>(R.id.rylo_pairing_reset_button).setOnClickListener(RyloPairingResetListener(this))
        root.findViewById<View>(R.id.feedback_button).setOnClickListener(FeedbackButtonListener(this))
        // CrashButtonListener is an object, so the single instance is passed without construction.
        root.findViewById<View>(R.id.crash_button).setOnClickListener(CrashButtonListener)
        // Sets title, content and a close button whose callback dismisses this same dialog, then
        // shows it.
        internalMagentaDialog.setTitle("Internal Settings")
                .setContent(root)
                .setBlackButton(R.string.close, DismissDialogFunction(this))
                .show()
    }

    /**
     * viewID must name a Switch in the inflated layout.
     */
    private fun setupSwitch(root: View, viewID: Int, setting: InternalBooleanSetting) {
        val switchView = root.findViewById<Switch>(viewID)
        // The checked state is set before the listener is attached, so loading the stored value
        // does not trigger a write back.
        switchView.isChecked = InternalSettings.getInternalSettingsBoolean(activity, setting)
        // Each toggle is saved at once with the new state; the close button does not save
        // anything.
        switchView.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            InternalSettings.setInternalSettingsBoolean(activity, setting, isChecked)
        }
    }


}
