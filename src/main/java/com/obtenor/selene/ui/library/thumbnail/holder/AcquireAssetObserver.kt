/*
 * Plays a short slide-and-fade on the holder's returned_from_media label whenever a notification
 * arrives. The label comes in from above, stays visible for a while, then leaves downward.
 */
package com.obtenor.selene.ui.library.thumbnail.holder

import android.view.View
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.androidcommons.view.RyloFontTextView
import com.obtenor.selene.R

internal class AcquireAssetObserver(
        private val holder: BaseLibraryThumbnailViewHolder
) : NotificationCenter.Observer {

    override fun onNotification(it: NotificationCenter.Notification) {
        // These three lines set the start state before animating: visible, 25dp above its place
        // and fully transparent. A repeated notification resets the label here, however far the
        // previous run had got.
        holder.containerView.findViewById<RyloFontTextView>(R.id.returned_from_media).visibility = View.VISIBLE
        holder.containerView.findViewById<RyloFontTextView>(R.id.returned_from_media).translationY = -Metrics.dpToPx(25f)
        holder.containerView.findViewById<RyloFontTextView>(R.id.returned_from_media).alpha = 0f
        holder.containerView.findViewById<RyloFontTextView>(R.id.returned_from_media).animate()
                .translationY(0f)
                .alpha(0.8f)
                .setDuration(600L)
                .setStartDelay(0L)
                .withEndAction {
                    // The end action chains the exit so it begins only after the entrance
                    // finishes. After a 2000 ms hold, the label moves 25dp down and fades to zero
                    // over 600 ms. Its visibility stays VISIBLE.
                    holder.containerView.findViewById<RyloFontTextView>(R.id.returned_from_media).animate()
                            .translationY(Metrics.dpToPx(25f))
                            .alpha(0f)
                            .setDuration(600L)
                            .setStartDelay(2000L)
                            .start()
                }
                .start()
    }
}
