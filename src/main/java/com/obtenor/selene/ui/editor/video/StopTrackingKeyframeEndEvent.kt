/*
 * Builds a FOLLOW keyframe-end analytics event that passes true and the keyframe's span, rangeEnd
 * minus rangeStart, so a range from 2 to 5 gives 3.
 */
package com.obtenor.selene.ui.editor.video

import com.obtenor.selene.core.CameraKeyframe
import com.obtenor.selene.util.Analytics

private suspend fun stopTrackingKeyframeEndEvent(currentTrackingKeyframe: CameraKeyframe): Analytics.KeyframeEndEvent {
  return Analytics.KeyframeEndEvent(Analytics.KeyframeType.FOLLOW, true,
                                    currentTrackingKeyframe.rangeEnd - currentTrackingKeyframe.rangeStart)
}
