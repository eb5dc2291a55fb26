/*
 * On click, calls AppStoreReviewManager.resetAllKeys_DEVELOPMENT_ONLY for the dialog's activity,
 * then toasts a confirmation and dismisses the settings dialog.
 */
package com.obtenor.selene.util

import android.view.View

class ResetPromptListener(private val dialog: InternalSettingsDialog): View.OnClickListener {
    override fun onClick(view: View) {
            AppStoreReviewManager.resetAllKeys_DEVELOPMENT_ONLY(dialog.activity)
            dialog.showMessageAndDismiss("Cleared Reset Prompt")
    }
}
