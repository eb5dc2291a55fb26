/*
 * Looks up the cell at the position given by the image's requested seconds, then sets its
 * thumbnail and renders it with the view's GL context and camera renderer.
 */
package com.obtenor.selene.ui.editor.timeline

import com.obtenor.selene.core.MediaImageGenerator

 class ThumbnailRunnable(
        private val callback: ThumbnailCallback,
        private val image: MediaImageGenerator.Image) : Runnable {
    override fun run() {
        // Hopefully this is still visible
        val viewAtPosition = callback.timelineView.recyclerManager?.getViewAtPosition(
                image.requestedTime.seconds().toInt())

        val currentTimeline = callback.timelineView.timelineRetriever.getCurrentTimelineForTimelineView()
        // Otherwise the image is dropped: there is no view at that position, the view is not a
        // cell, or there is no current timeline.
        if (viewAtPosition != null && viewAtPosition is TimelineCellView && currentTimeline != null) {
            viewAtPosition.setThumbnail(image.bitmap!!, image.actualTime)
            viewAtPosition.render(callback.timelineView.glContext,
                    callback.timelineView.cellCameraRenderer, currentTimeline)
        }
    }
}
