/*
 * Returns a keyframe-add analytics event tagged with the SPEED keyframe type.
 */
package com.obtenor.selene.ui.editor.video

import com.obtenor.selene.util.Analytics

private suspend fun keyframeAddEvent(): Analytics.KeyframeAddEvent {
    return Analytics.KeyframeAddEvent(Analytics.KeyframeType.SPEED)
}
