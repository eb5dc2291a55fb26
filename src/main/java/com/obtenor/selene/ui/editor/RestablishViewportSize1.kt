/*
 * Deferred action that clears all four VideoView edge insets to zero and then calls updateLayout.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.core.VideoView

internal class RestablishViewportSize1(private val videoView: VideoView) : Function0<Unit> {
    override operator fun invoke() {
        videoView.setEdgeInsets(0, 0, 0, 0)
        videoView.updateLayout()
    }
}
