/*
 * On click, calls ProfileUtils.clearBLEFirmwareUpdateCache with the dialog's activity, then shows
 * a confirmation toast and dismisses the settings dialog.
 */
package com.obtenor.selene.util

import android.view.View
import com.obtenor.selene.ProfileUtils

class BleFirmwareCacheClearListener(private val dialog: InternalSettingsDialog): View.OnClickListener {
    override fun onClick(view: View) {
            ProfileUtils.clearBLEFirmwareUpdateCache(dialog.activity)
            dialog.showMessageAndDismiss("Cleared BLE Firmware Cache")
    }
}
