package com.obtenor.selene.util

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.Toast
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.ui.modal.RyloDialog

/**
 * A dialog of internal debug settings.
 */
class InternalSettingsDialog(val activity: BaseActivity) {

    internal val logger = Logger(InternalSettings::class.java)

    internal val internalMagentaDialog = RyloDialog(activity)

    /**
     * Shared by the button listeners. The toast is tied to the activity, not the dialog, so it
     * stays visible after the dismiss.
     */
    internal fun showMessageAndDismiss(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        internalMagentaDialog.dismiss()
    }

    fun showIfDebug() {
    }

    /**
     * Precondition: root must contain a Switch with viewID.
     */
    private fun setupSwitch(root: View, viewID: Int, setting: InternalBooleanSetting) {
        val switchView = root.findViewById<Switch>(viewID)
        switchView.isChecked = InternalSettings.getInternalSettingsBoolean(activity, setting)
        // The listener is attached after isChecked is set, so the stored value is not written
        // straight back.
        switchView.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            InternalSettings.setInternalSettingsBoolean(activity, setting, isChecked)
        }
    }


}
