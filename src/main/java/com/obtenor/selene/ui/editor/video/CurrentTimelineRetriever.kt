/*
 * Supplies the camera timeline for cell rendering; null makes ThumbnailRunnable skip rendering.
 */
package com.obtenor.selene.ui.editor.video

import com.obtenor.selene.core.CameraTimeline

interface CurrentTimelineRetriever {
    fun getCurrentTimelineForTimelineView(): CameraTimeline?
}
