/*
 * Closes the settings dialog's inner dialog when invoked as a no-argument callback.
 */
package com.obtenor.selene.util

class DismissDialogFunction(private val dialog: InternalSettingsDialog): () -> Unit {
    override fun invoke() {
        dialog.internalMagentaDialog.dismiss()
    }
}
