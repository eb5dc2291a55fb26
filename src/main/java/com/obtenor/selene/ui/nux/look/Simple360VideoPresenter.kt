/*
 * Plays a clip from the data source as a 360 scene drawn with OpenGL onto a Surface, paced by the
 * Choreographer frame loop. onSurfaceReady builds the GL surface, camera timeline controller,
 * renderer, video view and player once, then posts the first frame callback. doFrame steps
 * animations, renders and reposts itself, until onSurfaceDestroyed removes the callback and
 * releases everything. Each frame hands the player's next texture and its presentation time to the
 * renderer, then draws through the controller's camera while updating the compass and reporting
 * completion to the view. Lifecycle and tap callbacks pause or resume by setting the playback rate
 * to 0 or 1.
 */
package com.obtenor.selene.ui.nux.look

import android.view.Choreographer
import android.view.Surface

import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.AVTimeRange
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.core.Animation
import com.obtenor.selene.core.Camera
import com.obtenor.selene.core.CameraRenderer
import com.obtenor.selene.core.CameraTimelineController
import com.obtenor.selene.core.DataSource
import com.obtenor.selene.core.GLSurface
import com.obtenor.selene.core.Media
import com.obtenor.selene.core.MediaPlayer
import com.obtenor.selene.core.Vector3D
import com.obtenor.selene.core.VideoView
import com.obtenor.selene.ui.editor.BaseEditorActivity

import java.util.concurrent.TimeUnit

import kotlin.math.abs

class Simple360VideoPresenter(
        allowYScrolling: Boolean,
        allowTapping: Boolean,
        private val dataSource: DataSource,
        private val view: Simple360VideoView?
) : Simple360MediaPresenter(allowYScrolling, allowTapping), Choreographer.FrameCallback {

    private val logger = Logger(Simple360VideoPresenter::class.java)

    /**
     * rc and vp are set together in onSurfaceReady and cleared in onSurfaceDestroyed, so null
     * means there is no live surface.
     */
    private var rc: CameraRenderer? = null
    private var vp: MediaPlayer? = null
    /**
     * Stays false until a decoded frame has been handed to rc; render() draws nothing before that.
     */
    private var didRender: Boolean = false
    /**
     * Presentation time of the last frame given to the renderer; render() uses it as the
     * controller's timeline time.
     */
    private var lastPts: AVTime? = null
    /**
     * Orientation from the previous rendered frame, compared against the current one to detect a
     * large turn.
     */
    private var lastAngle: Float = 0.toFloat()

    override fun onSurfaceReady(surface: Surface) {
        // A repeat surface-ready call while a glSurface exists is ignored, so the GL objects and
        // player are not built twice.
        if (glSurface != null) {
            return
        }
        logger.v("initGL")
        controller = CameraTimelineController()
        controller?.lookAt(Vector3D.UNIT_Z_NEGATIVE)

        val tgl = GLSurface(surface)
        // Made current before the renderer and video view are built, so any GL setup they do lands
        // in this surface's context.
        tgl.makeCurrent()
        val tempRc = CameraRenderer("rgba", Camera(Camera.TYPE_ATLAS))
        tempRc.lutEnabled = true
        val tempVv = VideoView(tgl.frameBuffer)
        videoView = tempVv
        glSurface = tgl
        rc = tempRc

        // The Media is only used to build the player and read the duration for a full 0..duration
        // playback range, then released.
        val media = Media(dataSource)
        val tempVp = MediaPlayer(media)
        val duration = media.duration()
        tempVp.playbackRange = AVTimeRange(0L, duration)
        media.release()
        tempVp.setStatusCallback(object : MediaPlayer.StatusCallback {
            override fun onStatusChanged(status: Int) {
                // Handling is posted to the main queue so the player is changed there.
                DispatchQueue.onMain(Runnable {
                    // Status 1: rewind and keep playing so the clip loops
                    if (status == 1) {
                        tempVp.currentTime = AVTime.zero()
                        tempVp.rate = 1.0
                    }
                })
            }
        })
        tempVp.rate = 1.0
        vp = tempVp
        didRender = false

        // Starts the frame loop; doFrame reposts itself from here on.
        Choreographer.getInstance().postFrameCallback(this)
        logger.i("GL has initialized successfully")
    }

    override fun onViewForegrounded() {
        // No player means the surface is not ready or was already destroyed.
        val vp = this.vp ?: return
        vp.rate = 1.0
    }

    override fun onViewBackgrounded() {
        val vp = this.vp ?: return
        vp.rate = 0.0
        vp.releaseCodecs()
    }

    override fun onViewTapped() {
        val vp = this.vp ?:
                return
        // Taps are ignored when allowTapping is false; otherwise they toggle between paused (rate
        // 0) and playing (rate 1).
        if (!allowTapping) {
            return
        }
        if (vp.rate == 0.0) {
            vp.rate = 1.0
        } else {
            vp.rate = 0.0
        }
    }

    fun onNuxButtonClicked() {
        val controller = this.controller ?: return
        val camera =  controller.presentationCamera
        val angleRad = camera.orientationAngle

        // Pick the direction to turn to from the current orientation angle (radians)
        val atEnd: Boolean
        if (abs(angleRad) > 1.5707963267948966) {
            atEnd = abs(angleRad) < 0.17453292519943295
        } else {
            atEnd = abs(angleRad) < 2.9670597283903604
        }
        // atEnd turns the camera to UNIT_Z_NEGATIVE, otherwise to UNIT_Z.
        val theEnd = if (atEnd) Vector3D.UNIT_Z_NEGATIVE else Vector3D.UNIT_Z
        Animation(BaseEditorActivity.COMPASS_ANIMATION_DURATION.seconds())
                .perform(object : Animation.OnAnimationAction {
                    override fun onPerform() {
                        controller.lookAt(theEnd)
                    }
                })
        // Completion is reported as soon as the button is clicked, not when the turn finishes.
        view?.setComplete()
    }

    override fun doFrame(renderTimeNanos: Long) {
        // Animations are stepped with this frame's time in milliseconds before the frame is drawn.
        Animation.tic(TimeUnit.NANOSECONDS.toMillis(renderTimeNanos))
        doRender()
        // Each frame callback fires once, so reposting keeps the loop running.
        Choreographer.getInstance().postFrameCallback(this)
    }

    private fun doRender() {
        val vp = this.vp ?: return
        glSurface?.makeCurrent()
        val tex = vp.nextFrame

        // With no new frame time, the scene is still redrawn with the last texture and lastPts, so
        // camera moves stay visible.
        if (vp.currentFramePts == null) {
            render()
            return
        }
        val gl = this.glSurface ?: return
        val rc = this.rc ?: return
        gl.makeCurrent()
        lastPts = vp.currentFramePts
        rc.setTexture(tex, lastPts)
        didRender = true

        render()
    }

    private fun render() {
        val gl = this.glSurface ?: return
        val controller = this.controller ?: return
        val currentTimelineTime = lastPts ?: return
        val rc = this.rc ?: return

        if (!didRender) return
        gl.makeCurrent()
        val camera =  controller.presentationCamera
        val angleRad = camera.orientationAngle
        // Compass gets the angle in degrees plus 180, so an angle of 0 rad shows as 180.
        view?.rotateCompass(Math.toDegrees(angleRad.toDouble()).toFloat() + 180)
        // A jump of more than 3/2 pi between frames counts as having looked around
        if (abs(angleRad - lastAngle) > 4.71238898038469) {
            view?.setComplete()
        }
        lastAngle = angleRad

        // Time is applied before the cameras are read for the video view; the angle above was read
        // before this update.
        controller.setCurrentTime(currentTimelineTime)
        videoView?.setFrontCamera(controller.presentationCamera)
        videoView?.setBackCamera(controller.presentationCamera)
        // Buffers are swapped only when the video view reports that it drew.
        if (videoView?.render(rc, null) == true) {
            gl.swapBuffers()
        }
    }

    /**
     * The surface is made current first so GL resources are released in its context; the surface
     * itself goes last and the frame callback is removed so doFrame stops.
     */
    override fun onSurfaceDestroyed() {
        logger.v("onSurfaceDestroyed")
        glSurface?.makeCurrent()
        controller?.release()
        controller = null
        vp?.rate = 0.0
        vp?.release()
        vp = null
        videoView?.release()
        videoView = null
        rc?.release()
        rc = null
        glSurface?.release()
        glSurface = null
        Choreographer.getInstance().removeFrameCallback(this)
    }
}
