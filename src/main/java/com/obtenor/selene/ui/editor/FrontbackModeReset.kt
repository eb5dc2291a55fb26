/*
 * A callable setting the view's frontback mode to 0; updateLayout is not called.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.core.VideoView

internal class FrontbackModeReset(private val videoView: VideoView): () -> Unit {
    override fun invoke() {
        videoView.frontbackMode = 0
    }
}
