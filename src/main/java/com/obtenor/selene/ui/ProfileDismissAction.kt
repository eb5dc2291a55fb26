/*
 * Closes the held RyloDialog each time this no-argument action is invoked.
 */
package com.obtenor.selene.ui

import com.obtenor.selene.ui.modal.RyloDialog

class ProfileDismissAction(private val dialog: RyloDialog) : () -> Unit {

    override fun invoke() {
        dialog.dismiss()
    }
}
