/*
 * Builds a FOLLOW keyframe-end analytics event that passes false and the span rangeEnd minus
 * rangeStart; for example, a range from 1 to 4 reports 3.
 */
package com.obtenor.selene.ui.editor.video

import com.obtenor.selene.core.CameraKeyframe
import com.obtenor.selene.util.Analytics

private suspend fun trackingKeyframeEndEvent(trackingKeyFrame: CameraKeyframe): Analytics.KeyframeEndEvent {
    return Analytics.KeyframeEndEvent(Analytics.KeyframeType.FOLLOW, false,
                                      trackingKeyFrame.rangeEnd - trackingKeyFrame.rangeStart)
}
