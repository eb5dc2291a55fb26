/*
 * Deferred action that, when invoked, applies the four stored insets to the VideoView in top,
 * right, bottom, left order and then calls updateLayout.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.core.VideoView

internal class ReduceViewportSizeToTune1(private val videoView: VideoView,
                                         private val topInset: Int,
                                         private val rightInset: Int,
                                         private val bottomInset: Int,
                                         private val leftInset: Int) : Function0<Unit> {
    override operator fun invoke() {
        videoView.setEdgeInsets(topInset, rightInset, bottomInset, leftInset)
        videoView.updateLayout()
    }
}
