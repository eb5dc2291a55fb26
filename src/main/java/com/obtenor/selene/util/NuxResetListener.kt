/*
 * On click, calls NuxUtils.resetHasCompletedNux for the dialog's activity, then toasts "NUX Reset"
 * and dismisses the settings dialog.
 */
package com.obtenor.selene.util

import android.view.View
import com.obtenor.selene.nux.NuxUtils

class NuxResetListener(private val dialog: InternalSettingsDialog): View.OnClickListener {
    override fun onClick(view: View) {
            NuxUtils.resetHasCompletedNux(dialog.activity)
            dialog.showMessageAndDismiss("NUX Reset")
    }
}
