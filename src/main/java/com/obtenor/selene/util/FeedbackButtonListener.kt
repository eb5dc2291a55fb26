/*
 * On click, starts FeedbackActivity from the settings dialog's activity, then toasts "Send
 * feedback" and dismisses the dialog.
 */
package com.obtenor.selene.util

import android.view.View
import com.obtenor.selene.ui.feedback.FeedbackActivity

class FeedbackButtonListener(private val dialog: InternalSettingsDialog): View.OnClickListener {
    override fun onClick(view: View) {
        ViewUtils.startActivity(dialog.activity, FeedbackActivity::class.java)
        dialog.showMessageAndDismiss("Send feedback")
    }
}
