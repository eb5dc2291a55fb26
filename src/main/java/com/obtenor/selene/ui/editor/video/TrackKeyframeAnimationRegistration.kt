/*
 * Animation action whose onPerform forwards to registerAnimation on the controller given at
 * construction, with no other state or checks.
 */
package com.obtenor.selene.ui.editor.video

import com.obtenor.selene.core.Animation
import com.obtenor.selene.core.CameraTimelineController

private class TrackKeyframeAnimationRegistration(private val lastControllerPressed: CameraTimelineController) : Animation.OnAnimationAction {
    override fun onPerform() {
        lastControllerPressed.registerAnimation()
    }
}
