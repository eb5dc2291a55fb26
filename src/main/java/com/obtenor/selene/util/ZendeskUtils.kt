/*
 * Sends support requests to the app's own FeedbackActivity, started from the given context; it
 * keeps no state.
 */
package com.obtenor.selene.util

import android.content.Context
import android.content.Intent
import com.obtenor.selene.ui.feedback.FeedbackActivity

object ZendeskUtils {
    /**
     * Opens the in-app support request form.
     */
    fun requestSupport(context: Context) {
        context.startActivity(Intent(context, FeedbackActivity::class.java))
    }
}
