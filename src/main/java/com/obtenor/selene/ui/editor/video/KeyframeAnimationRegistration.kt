/*
 * Animation action whose onPerform calls registerAnimation on the controller captured at
 * construction; it holds no other state.
 */
package com.obtenor.selene.ui.editor.video

import com.obtenor.selene.core.Animation
import com.obtenor.selene.core.CameraTimelineController

private class KeyframeAnimationRegistration(private val lastControllerPressed: CameraTimelineController) :
        Animation.OnAnimationAction {
    override fun onPerform() {
        lastControllerPressed.registerAnimation()
    }
}
