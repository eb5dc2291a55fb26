/*
 * Plays a recorded asset into a GL surface so a thumbnail frame can be picked by seeking.
 * onSurfaceCreated builds the loader, two camera controllers on one motion track, the GL objects
 * and a player starting at the thumbnail position, then starts a Choreographer loop. Each vsync
 * draws the next decoded frame with both cameras levelled until onSurfaceDestroyed stops the loop
 * and releases everything; maybeSeekTo moves the player meanwhile.
 */
package com.obtenor.selene.ui

import android.view.Choreographer
import android.view.SurfaceHolder

import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.AssertUtils
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.core.CameraRenderer
import com.obtenor.selene.core.CameraTimelineController
import com.obtenor.selene.core.GLSurface
import com.obtenor.selene.core.MediaPlayer
import com.obtenor.selene.core.Quaternion
import com.obtenor.selene.core.Vector3D
import com.obtenor.selene.core.VideoView
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetLoader

/**
 * firstFrameCallback runs once per surface lifetime, on the first render that reports a buffer
 * swap.
 */
class ThumbnailPicker(private val firstFrameCallback: () -> Unit) : Choreographer.FrameCallback {
    private val logger = Logger(ThumbnailPicker::class.java)
    private var glSurface: GLSurface? = null
    private var videoView: VideoView? = null
    private var renderer: CameraRenderer? = null
    private var duration: AVTime? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Time of the latest frame given to the renderer; render() redraws at this time when no new
     * frame arrives.
     */
    private var lastPresentationTime: AVTime? = null
    private var frontController: CameraTimelineController? = null
    private var backController: CameraTimelineController? = null
    private var assetLoader: AssetLoader? = null
    private var lastSeekTime: Time? = null
    private var hasRenderedFirstFrame: Boolean = false

    fun onSurfaceCreated(surfaceHolder: SurfaceHolder, asset: Asset) {
        logger.v("onSurfaceCreated")

        // glSurface is cleared only in onSurfaceDestroyed, so a second create without a destroy
        // keeps the first asset.
        if (this.glSurface != null) {
            logger.v("Ignoring duplicate GLSurface")
            return
        }

        val assetLoader = AssetLoader(asset)
        this.duration = asset.duration
        this.frontController = CameraTimelineController().apply {
            timeline.setMotionTrack(assetLoader.motionTrack)
        }
        this.backController = CameraTimelineController().apply {
            timeline.setMotionTrack(assetLoader.motionTrack)
        }
        this.assetLoader = assetLoader

        val glSurface = GLSurface(surfaceHolder.surface).apply {
            makeCurrent()
        }

        val videoView = VideoView(glSurface.frameBuffer).apply {
            // Scale is 1080 divided by the shorter buffer side, clamped to 0.5..1.0: a 1080-wide
            // buffer gives 1.0, 2160 gives 0.5, and 720 gives 1.5, clamped to 1.0.
            previewScale = Math.min(glSurface.frameBuffer.width, glSurface.frameBuffer.height)
                    .let { 1080.0 / it }.coerceIn(0.5, 1.0)
            setCropBorderEnabled(false)
            orientation = 0
        }

        val renderer = CameraRenderer("rgba",
                                      assetLoader.motionTrack!!.camera).apply {
            opticalFlowEnabled = true
            lutEnabled = true
        }
        this.glSurface = glSurface
        this.videoView = videoView
        this.renderer = renderer

        AssertUtils.assertTrue(!assetLoader.isOnRyloAsset)
        val media = assetLoader.media
        val duration = this.duration!!
        val initialTime = duration * asset.thumbnailPosition
        mediaPlayer = MediaPlayer(media, initialTime)

        Choreographer.getInstance().postFrameCallback(this)
    }

    /**
     * Reposting after every frame keeps rendering on each vsync; removeFrameCallback in
     * onSurfaceDestroyed is what stops the loop.
     */
    override fun doFrame(frameTimeNanos: Long) {
        doRender()
        Choreographer.getInstance().postFrameCallback(this)
    }

    private fun doRender() {
        val mediaPlayer = this.mediaPlayer ?: return
        glSurface?.makeCurrent()
        val texture = mediaPlayer.nextFrame
        val presentationTime = mediaPlayer.currentFramePts
        // Without a new timestamp the last frame is redrawn; render() does nothing before any
        // frame has arrived.
        if (presentationTime == null) {
            render()
            return
        }
        val glSurface = this.glSurface ?: return
        val renderer = this.renderer ?: return
        glSurface.makeCurrent()
        lastPresentationTime = presentationTime
        renderer.setTexture(texture, lastPresentationTime)

        render()
    }

    private fun render() {
        val glSurface = this.glSurface ?: return
        val presentationTime = this.lastPresentationTime ?: return

        glSurface.makeCurrent()

        levelCameraTimelineController(frontController!!, presentationTime)
        levelCameraTimelineController(backController!!, presentationTime)

        videoView!!.frontCamera = frontController?.presentationCamera
        videoView!!.backCamera = backController?.presentationCamera

        val assetLoader = this.assetLoader!!
        val warp = assetLoader.motionTrack!!.warpForPts(presentationTime)
        val needsBufferSwap = videoView!!.render(this.renderer, warp)
        if (needsBufferSwap) {
            glSurface.swapBuffers()
            if (!hasRenderedFirstFrame) {
                firstFrameCallback()
                hasRenderedFirstFrame = true
            }
        }
    }

    /**
     * Seeks to a fraction of the duration and returns whether the seek was issued; returns false
     * before onSurfaceCreated has set the duration, and true even when no player exists.
     */
    fun maybeSeekTo(percentage: Float): Boolean {
        val duration = this.duration ?: return false
        // Converts the fraction to pixels of display width, e.g. 0.005 on a 1080 px display gives
        // 5.4 px.
        val transform = percentage * Metrics.getDisplayWidth().toFloat()

        val lastSeekTime = this.lastSeekTime
        val currentTime = Time.now()
        // A seek is dropped only when an earlier seek exists, lastSeekTime minus now is at least
        // 300 ms, and the pixel value is 10 px or less.
        if (lastSeekTime != null
                && lastSeekTime - currentTime >= fatFingerTimeThreshold
                && !(transform > fatFingerPixelThreshold)) {
            return false
        }

        this.lastSeekTime = currentTime

        val targetCameraTime = duration * percentage.toDouble()

        mediaPlayer?.currentTime = targetCameraTime

        return true
    }

    private fun levelCameraTimelineController(controller: CameraTimelineController,
                                              currentTime: AVTime) {
        controller.currentTime = currentTime
        val presentationCamera = controller.presentationCamera
        // Flatten the look direction onto the horizontal plane unless it points almost straight up or down
        val lookDirection = presentationCamera.orientation.mul(Vector3D.UNIT_Z).also {
            // A near-vertical unit vector has tiny x and z, so zeroing y there would leave an
            // almost zero vector to normalize.
            if (Math.abs(it.y) < 0.9999) {
                it.y = 0.0
            }
        }
        // Zeroing y shortens the vector, so it is renormalized before building the orientation.
        controller.setCameraOrientation(Quaternion.lookAt(lookDirection.normalized()))
    }

    fun onSurfaceDestroyed() {
        logger.v("SurfaceDestroyed")

        // Stop the frame loop first so no doFrame runs on the resources released below.
        Choreographer.getInstance().removeFrameCallback(this)

        // The GL context is made current before releasing GL-backed objects, and the surface
        // itself is released last.
        glSurface?.makeCurrent()

        renderer?.release()
        renderer = null

        videoView?.release()
        videoView = null

        mediaPlayer?.release()
        mediaPlayer = null
        lastPresentationTime = null

        frontController?.release()
        frontController = null
        backController?.release()
        backController = null

        assetLoader?.release()
        assetLoader = null

        glSurface?.release()
        glSurface = null

        // Clearing the seek timestamp and first-frame flag, together with glSurface above, lets a
        // later onSurfaceCreated start fresh.
        lastSeekTime = null
        hasRenderedFirstFrame = false
    }

    companion object {
        private const val fatFingerPixelThreshold: Float = 10F
        private val fatFingerTimeThreshold: Time = Time.initWithMillis(300L)
    }
}
