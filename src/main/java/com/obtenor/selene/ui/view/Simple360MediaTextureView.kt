/*
 * TextureView that passes its surface lifecycle and touch gestures to a Simple360MediaPresenter.
 * When the SurfaceTexture becomes available, it wraps it in a Surface, keeps it and hands it to
 * the presenter; on a size change it asks the presenter to resize; on destruction it tells the
 * presenter first and then releases the Surface. Taps go to the presenter as taps and drags as
 * per-event position deltas. setPresenter must run before the surface appears or the view is
 * touched, since the listeners read the lateinit presenter.
 */
package com.obtenor.selene.ui.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.ui.nux.look.Simple360MediaPresenter

class Simple360MediaTextureView : TextureView {

    private lateinit var presenter: Simple360MediaPresenter

    /**
     * Surface made for the current SurfaceTexture, kept so it can be released when the texture is
     * destroyed; null while there is none.
     */
    private var currentSurface: Surface? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    constructor(context: Context,
                attrs: AttributeSet?,
                defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {

        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
                presenter.resizeVideoView(context, width, height)
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                // The presenter is told about the loss before the Surface it was given is
                // released.
                presenter.onSurfaceDestroyed()
                currentSurface?.release()
                currentSurface = null
                // Returning true lets TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                surface?.let {
                    // A new Surface is created each time a texture becomes available and is stored
                    // before it goes to the presenter, so the destroy callback can release it.
                    presenter.onSurfaceReady(Surface(surface).also { currentSurface = it })
                }
            }
        }
    }

    fun setPresenter(simple360MediaPresenter: Simple360MediaPresenter) {
        presenter = simple360MediaPresenter

        val gestureDetector = GestureDetector(context, VideoSurfaceGestureListener())
        // Every touch event goes to the detector, and its result tells whether the view consumes
        // the event; true from onDown keeps the moves of that gesture coming.
        setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
    }

    override fun performClick(): Boolean {
        super.performClick()
        // The superclass still dispatches the click and its accessibility event, but false is
        // returned whatever happens there.
        return false
    }

    private inner class VideoSurfaceGestureListener : GestureDetector.OnGestureListener {
        private val logger = Logger(VideoSurfaceGestureListener::class.java)
        private var lastX = 0f
        private var lastY = 0f

        // single tap up is treated as a click
        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            // Tap handling is left to the presenter; false tells the detector the event was not
            // consumed here.
            presenter.onViewTapped()
            return false
        }

        override fun onShowPress(e: MotionEvent?) {

        }

        override fun onDown(e: MotionEvent?): Boolean {
            if (e == null) {
                return false
            }
            logger.v("onDown")
            // Records the start point, so the first scroll delta is measured from where the finger
            // went down.
            lastX = e.x
            lastY = e.y
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float):
                Boolean = false

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float):
                Boolean {
            if (e2 == null) {
                return false
            }
            val x = e2.x
            val y = e2.y
            // Delta is previous minus current position: a drag from x=100 to x=130 sends -30, and
            // y works the same way; then the current point becomes the new reference.
            presenter.onViewScrolled(lastX - x, lastY - y)
            lastX = x
            lastY = y
            return true
        }

        override fun onLongPress(e: MotionEvent?) {

        }
    }
}
