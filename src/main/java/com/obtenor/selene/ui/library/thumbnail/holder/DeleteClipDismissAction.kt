/*
 * Callable wrapper whose invocation simply dismisses the RyloDialog given to its constructor.
 */
package com.obtenor.selene.ui.library.thumbnail.holder

import com.obtenor.selene.ui.modal.RyloDialog

internal class DeleteClipDismissAction(private val ryloDialog: RyloDialog) : () -> Unit {
    override fun invoke() {
        ryloDialog.dismiss()
    }
}
