/*
 * A callable that sets the video view's frontback mode and then calls updateLayout.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.core.VideoView

internal class FrontbackModeChange(private val videoView: VideoView, private val frontbackMode: Int): () -> Unit {
    override fun invoke() {
        videoView.frontbackMode = frontbackMode
        videoView.updateLayout()
    }
}
