/*
 * On a global layout, posts an InitialSeekRunnable to the main thread, which defers the seek past
 * the current layout pass, and removes itself from the content's view tree observer.
 */
package com.obtenor.selene.ui.editor.timeline

import android.view.ViewTreeObserver

import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.DispatchQueue

 class TimelineViewInitializeListener(
        val timelineView: TimelineView,
        val initialSeek: AVTime,
        val scrubEventListener: TimelineView.ScrubEventListener) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        DispatchQueue.onMainAsync(InitialSeekRunnable(this))
        timelineView.content.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
