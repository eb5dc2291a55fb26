/*
 * Adapts a Kotlin function to CameraTimelineDelegate, passing each onUpdate call's current
 * keyframe (which may be null) and its past and future arrays straight through.
 */
package com.obtenor.selene.ui.editor.video

import com.obtenor.selene.core.CameraKeyframe
import com.obtenor.selene.core.CameraTimeline

private class CameraTimelineDelegateAdapter(private val function: (CameraKeyframe?, Array<CameraKeyframe>, Array<CameraKeyframe>) -> Unit) : CameraTimeline.CameraTimelineDelegate {
    override fun onUpdate(current: CameraKeyframe?, past: Array<CameraKeyframe>, future: Array<CameraKeyframe>) {
        function(current, past, future)
    }
}
