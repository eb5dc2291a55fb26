/*
 * On click, calls NuxUtils.resetHasClosedEmptyLibraryPlaygroundView for the dialog's activity,
 * then shows a confirmation toast and dismisses the settings dialog.
 */
package com.obtenor.selene.util

import android.view.View
import com.obtenor.selene.nux.NuxUtils

class LibraryPlaygroundResetListener(private val dialog: InternalSettingsDialog): View.OnClickListener {
    override fun onClick(view: View) {
        NuxUtils.resetHasClosedEmptyLibraryPlaygroundView(dialog.activity)
        dialog.showMessageAndDismiss("Library Empty Playground reset")
    }
}
