/*
 * Sets the presenter's videoView fovAlpha to 0.0, and does nothing when videoView is null.
 */
package com.obtenor.selene.ui.editor

internal class ShowFovHalo1(private val outer: ShowFovHalo) : Function0<Unit> {
    override operator fun invoke() {
        outer.presenter.videoView?.fovAlpha = 0.0
    }
}
