/*
 * Replaces the bottom toast with a long follow-up toast that asks whether the user wants to
 * contact support. The new toast is shown from the callback passed to dismiss. One of its actions
 * only closes it, and the other also opens a support request through ZendeskUtils and logs an
 * event.
 */
package com.obtenor.selene.ui

import com.obtenor.selene.R
import com.obtenor.selene.ui.modal.RyloToast
import com.obtenor.selene.util.AppStoreReviewManager
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.ZendeskUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class SupportRequestPromptAction(private val activity: MainActivity, private val swipedAway: () -> Unit) : () -> Unit {

    override fun invoke() {
        // This runs first, so the interaction is recorded even if the follow-up toast is then
        // ignored or swiped away.
        AppStoreReviewManager.setUserInteractedWithReviewPrompt(activity)
        activity.bottomRyloToast.dismiss {
            activity.bottomRyloToast.show(
                    R.drawable.editor_frontback_no_dropshadow,
                    R.string.want_to_contact_support,
                    R.string.no_thanks,
                    R.string.yes_please,
                    RyloToast.TOAST_LENGTH_LONG,
                    {
                        activity.bottomRyloToast.dismiss()
                    },{
                activity.bottomRyloToast.dismiss()
                ZendeskUtils.requestSupport(activity)
                // The event object is built inside a GlobalScope coroutine, and Analytics.log
                // receives its Deferred.
                Analytics.log(GlobalScope.async {Analytics.UserSentFeedbackFromNagEvent()})
            },
                    swipedAway
            )
        }
    }
}
