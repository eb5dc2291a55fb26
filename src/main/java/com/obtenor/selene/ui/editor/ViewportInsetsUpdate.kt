/*
 * A callable that passes four edge insets to the video view in top, right, bottom, left order,
 * then calls updateLayout.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.core.VideoView

internal class ViewportInsetsUpdate(private val videoView: VideoView, private val topInset: Int, private val rightInset: Int, private val bottomInset: Int, private val leftInset: Int): () -> Unit {
    override fun invoke() {
        videoView.setEdgeInsets(topInset, rightInset, bottomInset, leftInset)
        videoView.updateLayout()
    }
}
