/*
 * On click, calls ProfileUtils.resetNews for the dialog's activity, then toasts "News reset" and
 * dismisses the settings dialog.
 */
package com.obtenor.selene.util

import android.view.View
import com.obtenor.selene.ProfileUtils

class NewsResetListener(private val dialog: InternalSettingsDialog): View.OnClickListener {
    override fun onClick(view: View) {
            ProfileUtils.resetNews(dialog.activity)
            dialog.showMessageAndDismiss("News reset")
    }
}
