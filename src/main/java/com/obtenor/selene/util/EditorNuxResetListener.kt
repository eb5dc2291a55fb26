/*
 * On click, calls NuxUtils.resetHasCompletedEditorNux for the dialog's activity, then toasts a
 * confirmation and dismisses the settings dialog.
 */
package com.obtenor.selene.util

import android.view.View
import com.obtenor.selene.nux.NuxUtils

class EditorNuxResetListener(private val dialog: InternalSettingsDialog): View.OnClickListener {
    override fun onClick(view: View) {
            NuxUtils.resetHasCompletedEditorNux(dialog.activity)
            dialog.showMessageAndDismiss("Editor NUX reset")
    }
}
