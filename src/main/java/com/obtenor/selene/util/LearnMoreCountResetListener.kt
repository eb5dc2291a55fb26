/*
 * On click, calls NuxUtils.resetLearnMoreShowCount for the dialog's activity, then toasts a
 * confirmation and dismisses the settings dialog.
 */
package com.obtenor.selene.util

import android.view.View
import com.obtenor.selene.nux.NuxUtils

class LearnMoreCountResetListener(private val dialog: InternalSettingsDialog): View.OnClickListener {
    override fun onClick(view: View) {
        NuxUtils.resetLearnMoreShowCount(dialog.activity)
        dialog.showMessageAndDismiss("Learn More Footer Count reset")
    }
}
