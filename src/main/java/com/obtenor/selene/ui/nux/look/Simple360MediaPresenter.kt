/*
 * Common base for presenters that draw 360 media onto a GL surface. Subclasses create the
 * controller, GL surface and video view in onSurfaceReady and clear them in onSurfaceDestroyed.
 * The shared scroll and resize methods quietly do nothing while any of those three is null. The
 * flags are fixed at construction; allowTapping is only stored here for subclasses.
 */
package com.obtenor.selene.ui.nux.look

import android.app.Activity
import android.content.Context
import android.view.Surface
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.core.CameraTimelineController
import com.obtenor.selene.core.GLSurface
import com.obtenor.selene.core.VideoView

abstract class Simple360MediaPresenter(
    protected val allowYScrolling: Boolean,
    protected val allowTapping: Boolean
) {
    private val logger = Logger(Simple360MediaPresenter::class.java)

    protected var controller: CameraTimelineController? = null
    protected var glSurface: GLSurface? = null
    protected var videoView: VideoView? = null

    open fun onViewForegrounded() {}

    open fun onViewBackgrounded() {}

    open fun onViewTapped() {}

    abstract fun onSurfaceReady(surface: Surface)

    abstract fun onSurfaceDestroyed()

    /**
     * Converts a drag into a new camera orientation, with the view width as the scale for the
     * delta. When allowYScrolling is false, vertical motion is dropped: a drag of (10, 5) becomes
     * (10, 0).
     */
    fun onViewScrolled(deltaX: Float, deltaY: Float) {
        val videoView = this.videoView ?: return
        val controller = this.controller ?: return
        val scrollY = if(allowYScrolling) deltaY.toDouble() else 0.0
        controller.setCameraOrientation(controller.camera.getOrientationForTouchDelta(deltaX.toDouble(), scrollY, videoView.width.toDouble()))
    }

    @Suppress("DEPRECATION")
    private fun getDisplayRotation(context: Context): Int {
        return if (context is Activity) {
            val display = context.windowManager.defaultDisplay
            display.rotation
        } else {
            0
        }
    }

    /**
     * The GL context is made current first because the framebuffer and view calls that follow use
     * it. Both aspect ratios come from the same division, e.g. 1080 x 1920 gives 0.5625. A height
     * of 0 gives Infinity, because the division is done in doubles.
     */
    fun resizeVideoView(context: Context, width: Int, height: Int) {
        val glSurface = this.glSurface ?: return
        val videoView = this.videoView ?: return
        val controller = this.controller ?: return
        glSurface.makeCurrent()
        glSurface.swapBuffers()
        glSurface.updateFrameBuffer()
        videoView.setSize(width, height)
        videoView.setAspectRatio(width.toDouble() / height)
        videoView.setOrientation(VideoView.getOrientation(getDisplayRotation(context)))
        controller.timeline.setAspectRatio(width.toDouble() / height)
    }
}
