/*
 * Removes the given view from the timeline's content, then refreshes the current selected
 * keyframe.
 */
package com.obtenor.selene.ui.editor.timeline

import android.view.View

class RemoveKeyframeAction(private val view: View, private val timelineView: TimelineView) : () -> Unit {
    override fun invoke() {
        timelineView.content.removeView(view)
        timelineView.refreshCurrentSelectedKeyframe()
    }
}
