/*
 * Contract for views that place a camera keyframe on the timeline: setUpLayout anchors them,
 * update refreshes them, and left and right report their edges.
 */
package com.obtenor.selene.ui.editor.timeline

import android.view.View

import com.obtenor.selene.core.CameraKeyframe

interface TimelineKeyframeView {

    var cameraKeyframe: CameraKeyframe

    var position: TimelinePosition

    fun setUpLayout(anchorView: View)

    fun update()

    fun left(): Int

    fun right(): Int

    enum class TimelinePosition {
        FRONT,
        BACK,
    }

}
