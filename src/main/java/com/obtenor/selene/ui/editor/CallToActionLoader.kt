/*
 * Shows the learn-more call-to-action overlay in the editor. It loads the item's icon, waits,
 * fades in the icon, title and subtitle, and then sets the overlay so that the first touch fades
 * it out. Every step runs in order inside the calling coroutine.
 */
package com.obtenor.selene.ui.editor

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.selene.R
import com.obtenor.selene.model.learn_more.LearnMoreItem
import com.obtenor.selene.util.BitmapUtils
import com.obtenor.selene.util.ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Loads the call-to-action icon, fades in the overlay contents and lets a touch dismiss the overlay
internal suspend fun loadCallToAction(scope: CoroutineScope, activity: BaseEditorActivity, learnMoreItem: LearnMoreItem, icon: ImageView, title: TextView, subtitle: TextView) {
    // If the load returns null, the icon keeps its current image, but the fade-ins still run.
    BitmapUtils.loadPublicBitmapFromURL(scope, learnMoreItem.call_to_action_icon).await()?.let { iconBitmap ->
        icon.setImageBitmap(iconBitmap)
    }
    // Waits 600 ms after the icon loads before anything fades in.
    delay(600)

    ViewUtils.fadeInSlow(icon)
    ViewUtils.fadeInSlow(title)
    ViewUtils.fadeInSlow(subtitle)
    activity.findViewById<RelativeLayout>(R.id.learn_more_editor_overlay)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    val ctaOverlay = activity.findViewById<RelativeLayout>(R.id.learn_more_editor_overlay)
                    ViewUtils.fadeOut(ctaOverlay)

                    // Clearing the listener after the first touch stops later touches from fading
                    // the overlay again. Returning true consumes the touch.
                    activity.findViewById<RelativeLayout>(R.id.learn_more_editor_overlay).setOnTouchListener(null)
                    return true
                }
            })
}
