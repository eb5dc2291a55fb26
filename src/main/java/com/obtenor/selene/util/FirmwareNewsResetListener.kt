/*
 * On click, calls ProfileUtils.resetFirmwareNews for the dialog's activity, then toasts a
 * confirmation and dismisses the settings dialog.
 */
package com.obtenor.selene.util

import android.view.View
import com.obtenor.selene.ProfileUtils

class FirmwareNewsResetListener(private val dialog: InternalSettingsDialog): View.OnClickListener {
    override fun onClick(view: View) {
            ProfileUtils.resetFirmwareNews(dialog.activity)
            dialog.showMessageAndDismiss("Firmware News reset")
    }
}
