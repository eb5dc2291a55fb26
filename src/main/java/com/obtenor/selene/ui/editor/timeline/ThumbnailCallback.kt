/*
 * Receives generated images, skips null ones and ones without a bitmap, logs the actual and
 * requested times of the rest, and posts each to the main thread as a ThumbnailRunnable.
 */
package com.obtenor.selene.ui.editor.timeline

import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.selene.core.MediaImageGenerator

/**
 * Hands each generated thumbnail over to its timeline cell on the main thread.
 */
 class ThumbnailCallback(val timelineView: TimelineView) : MediaImageGenerator.Callback {
    override fun onMediaImage(image: MediaImageGenerator.Image?) {
        when {
            image == null -> Unit
            // This check is what backs the bitmap non-null assertion in ThumbnailRunnable.
            image.bitmap == null -> Unit
            else -> {
                TimelineView.logger.v("new timeline cell rendered for actual PTS=${image.actualTime}, "
                        + "requested PTS=${image.requestedTime}")

                DispatchQueue.onMainAsync(ThumbnailRunnable(this, image))
            }
        }
    }
}
