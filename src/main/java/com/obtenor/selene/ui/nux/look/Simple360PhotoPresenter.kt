/*
 * Displays a still 360 image from a file path. The first onSurfaceReady sets everything up in
 * order: a controller facing negative Z, the GL surface, a renderer, a video view and a texture
 * decoded from the file. It then starts a Choreographer loop. Each frame advances the animation
 * clock, hands the texture to the renderer at time zero, and draws. onSurfaceDestroyed releases
 * everything with the context current and stops the loop.
 */
package com.obtenor.selene.ui.nux.look

import android.graphics.BitmapFactory
import android.view.Choreographer
import android.view.Surface
import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.core.Animation
import com.obtenor.selene.core.Camera
import com.obtenor.selene.core.CameraRenderer
import com.obtenor.selene.core.CameraTimelineController
import com.obtenor.selene.core.GLSurface
import com.obtenor.selene.core.GLTexture
import com.obtenor.selene.core.Vector3D
import com.obtenor.selene.core.VideoView
import com.obtenor.selene.util.BitmapUtils
import java.util.concurrent.TimeUnit

class Simple360PhotoPresenter(
    allowYScrolling: Boolean,
    allowTapping: Boolean,
    private val sharedFilePath: String
) : Simple360MediaPresenter(allowYScrolling, allowTapping), Choreographer.FrameCallback {

    private val logger = Logger(Simple360PhotoPresenter::class.java)

    private var renderer: CameraRenderer? = null
    private var hasRenderedFrame: Boolean = false
    private var glTexture: GLTexture? = null

    override fun onSurfaceReady(surface: Surface) {
        // Repeat surface callbacks are ignored while GL state exists, and setup can run again only
        // after onSurfaceDestroyed nulls glSurface.
        if (glSurface != null) return
        logger.v("initGL")

        controller = CameraTimelineController()
        controller?.lookAt(Vector3D.UNIT_Z_NEGATIVE)

        val glSurface = GLSurface(surface)
        // Made current before the renderer, video view and texture below are created.
        glSurface.makeCurrent()

        val renderer = CameraRenderer("rgba", Camera(Camera.TYPE_ATLAS))
        renderer.setLutEnabled(true)

        videoView = VideoView(glSurface.frameBuffer)

        this.glSurface = glSurface
        this.renderer = renderer

        // Decoded on the calling thread, then shrunk by BitmapUtils when needed before upload.
        val bitmap = BitmapFactory.decodeFile(sharedFilePath)
        val resizedBitmap = BitmapUtils.resizeBitmapIfNeeded(bitmap)
        this.glTexture = GLTexture(resizedBitmap)

        // Only the first callback is posted here; doFrame reposts itself, so the loop runs every
        // frame until removed.
        Choreographer.getInstance().postFrameCallback(this)
        logger.i("GL has initialized successfully")
    }

    override fun doFrame(frameTimeNanos: Long) {
        // Converts frame time to milliseconds, e.g. 16,666,667 ns becomes 16 ms.
        Animation.tic(TimeUnit.NANOSECONDS.toMillis(frameTimeNanos))
        doRender()
        Choreographer.getInstance().postFrameCallback(this)
    }

    /**
     * Hands the texture to the renderer on every frame. Without a texture, render() is still
     * called but draws nothing, because hasRenderedFrame stays false.
     */
    private fun doRender() {
        glSurface?.makeCurrent()

        val glTexture = glTexture
        val glSurface = glSurface ?: return
        val renderer = renderer ?: return
        if (glTexture == null) {
            render()
            return
        }

        glSurface.makeCurrent()
        renderer.setTexture(glTexture, AVTime.zero())
        hasRenderedFrame = true

        render()
    }

    private fun render() {
        val glSurface = glSurface ?: return
        val controller = controller ?: return
        val renderer = renderer ?: return
        if (!hasRenderedFrame) return

        glSurface.makeCurrent()
        // A photo has only one frame, so the time is pinned at zero.
        controller.setCurrentTime(AVTime.zero())
        // The same presentation camera drives both the front and back views.
        videoView?.setFrontCamera(controller.presentationCamera)
        videoView?.setBackCamera(controller.presentationCamera)

        // Buffers are swapped only when the view reports that it actually drew.
        if (videoView?.render(renderer, null) == true) {
            glSurface.swapBuffers()
        }
    }

    /**
     * Resources are released while the context is current, and the surface goes last so the
     * earlier releases still have a context. Removing the callback ends the self-reposting doFrame
     * loop.
     */
    override fun onSurfaceDestroyed() {
        logger.e("onSurfaceDestroyed")
        glSurface?.makeCurrent()

        controller?.release()
        controller = null

        videoView?.release()
        videoView = null

        renderer?.release()
        renderer = null

        glTexture?.release()
        glTexture = null

        glSurface?.release()
        glSurface = null

        Choreographer.getInstance().removeFrameCallback(this)
    }
}
