/*
 * Callback that holds a RyloDialog and dismisses it whenever it is invoked.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.ui.modal.RyloDialog

internal class OutOfStorageDismissAction (private val ryloDialog: RyloDialog): () -> Unit {
    override fun invoke() {
        ryloDialog.dismiss()
    }
}
