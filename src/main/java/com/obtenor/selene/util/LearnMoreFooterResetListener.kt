/*
 * On click, calls NuxUtils.resetHasDismissedLearnMoreLibraryFooterPrompt for the dialog's
 * activity, then shows a confirmation toast and dismisses the settings dialog.
 */
package com.obtenor.selene.util

import android.view.View
import com.obtenor.selene.nux.NuxUtils

class LearnMoreFooterResetListener(private val dialog: InternalSettingsDialog): View.OnClickListener {
    override fun onClick(view: View) {
        NuxUtils.resetHasDismissedLearnMoreLibraryFooterPrompt(dialog.activity)
        dialog.showMessageAndDismiss("Learn More Footer reset")
    }
}
