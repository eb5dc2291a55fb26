/*
 * On click, calls FirmwareOTAManager.removeDownloadedFile with the dialog's activity, then shows a
 * confirmation toast and dismisses the settings dialog.
 */
package com.obtenor.selene.util

import android.view.View
import com.obtenor.selene.device.fwupdate.FirmwareOTAManager

class FirmwareOtaRemoveListener(private val dialog: InternalSettingsDialog): View.OnClickListener {
    override fun onClick(view: View) {
            FirmwareOTAManager.removeDownloadedFile(dialog.activity)
            dialog.showMessageAndDismiss("OTA gone and she ain't coming back")
    }
}
