/*
 * Dismisses the wrapped RyloDialog whenever this no-argument callback is invoked.
 */
package com.obtenor.selene.ui

import com.obtenor.selene.ui.modal.RyloDialog

class OpenSettingsDismissAction(private val dialog: RyloDialog) : () -> Unit {

    override fun invoke() {
        dialog.dismiss()
    }
}
