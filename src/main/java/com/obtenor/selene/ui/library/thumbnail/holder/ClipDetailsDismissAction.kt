/*
 * Function object that dismisses the RyloDialog it was built with whenever it is invoked.
 */
package com.obtenor.selene.ui.library.thumbnail.holder

import com.obtenor.selene.ui.modal.RyloDialog

internal class ClipDetailsDismissAction(private val ryloDialog: RyloDialog) : () -> Unit {
    override fun invoke() {
        ryloDialog.dismiss()
    }
}
