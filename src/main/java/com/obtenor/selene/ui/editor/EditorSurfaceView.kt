/*
 * Abstract SurfaceView that passes its surface lifecycle and touch input to a BaseEditorPresenter.
 * presenter is lateinit and must be assigned before the surface callbacks or any touch arrive, or
 * reading it throws. Every touch event is copied into lastKnownTouchEvent and then fed to a
 * GestureDetector, which handles taps, downs, scrolls and long presses, and to
 * BetterScaleDetector, which handles pinches; both call presenter methods. The two detectors share
 * the pinching flag: while it is set, scrolls are consumed without panning. Subclasses supply the
 * landscape and portrait Insets.
 */
package com.obtenor.selene.ui.editor

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.obtenor.androidcommons.util.Logger

abstract class EditorSurfaceView @JvmOverloads constructor(context: Context,
                                                           attrs: AttributeSet? = null,
                                                           defStyleAttr: Int = 0,
                                                           defStyleRes: Int = 0) : SurfaceView(
        context, attrs, defStyleAttr, defStyleRes) {

    lateinit var presenter: BaseEditorPresenter<*>

    private val scaleGestureDetector = BetterScaleDetector()
    private val scrollDetector: GestureDetector
    /**
     * Owned copy of the latest touch event, null until the first touch, then recycled and replaced
     * on each onTouchEvent.
     */
    private var lastKnownTouchEvent: MotionEvent? = null

    companion object {
        private val logger = Logger(EditorSurfaceView::class.java)
    }

    init {
        scrollDetector = GestureDetector(context, GestureListener())

        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                logger.v("onSurfaceCreated: ${this@EditorSurfaceView.width}, ${this@EditorSurfaceView.height}")
            }

            override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
                logger.v("onSurfaceChanged: $width, $height")
                // The pending size reaches the presenter even when the surface turns out to be
                // invalid below.
                presenter.updatePendingSurfaceSize(width, height)
                val surface = holder.surface

                if (!surface.isValid) {
                    logger.w("Surface is not valid, releasing.")
                    surface.release()
                } else {
                    presenter.onSurfaceReady(surface)
                    presenter.resizeVideoView(context)
                }
            }

            override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
                logger.v("onSurfaceDestroyed")
                presenter.onSurfaceDestroyed()
            }
        })
    }

    abstract fun getLandscapeInsets(): Insets

    abstract fun getPortraitInsets(): Insets

    enum class ViewportSize {
        NORMAL,

        REDUCED,

        REDUCED_TUNE,
    }

    /**
     * Builds one PointerCoords per pointer of the last copied event, in pointer index order, and
     * returns an empty list before any touch. The scale listener calls it, so it reflects the
     * event being dispatched at that moment.
     */
    fun getLastKnownFingerLocations(): List<MotionEvent.PointerCoords> {
        lastKnownTouchEvent?.apply {
            var fingerLocation = ArrayList<MotionEvent.PointerCoords>()
            (0..pointerCount - 1).forEach { i ->
                var coords = MotionEvent.PointerCoords()
                this.getPointerCoords(i, coords)
                fingerLocation.add(coords)

                logger.e("$i : (${coords.x},${coords.y})")
            }

            return fingerLocation
        }

        return emptyList()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            presenter.onTapUpEvent()
        }

        // Remembered for getLastKnownFingerLocations().
        lastKnownTouchEvent?.recycle()
        // A copy is kept because the framework may reuse the dispatched MotionEvent after this
        // call returns.
        lastKnownTouchEvent = MotionEvent.obtain(event)

        // The copy is stored before the detectors run, so a pinch that begins on this event reads
        // these finger positions.
        val didScroll = scrollDetector.onTouchEvent(event)
        val didScale = scaleGestureDetector.detector.onTouchEvent(event)

        // Both detectors see every event, and the event counts as handled if the superclass or
        // either detector consumed it.
        return super.onTouchEvent(event) || didScale || didScroll
    }

    //After the user has exited pinch submodes and we're going back to the normal zoom mode,
    // we don't want to pinch-zoom with the same original span.
    // The original span is taken again on the next scale event.
    fun resetZoomModePinchGesture() {
        scaleGestureDetector.resetZoomModePinchGesture()
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapUp(tapEvent: MotionEvent?): Boolean {
            tapEvent?.apply {
                presenter.onViewTapped(this.x, this.y)
                return true
            }
            return false
        }

        override fun onDown(downEvent: MotionEvent?): Boolean {
            downEvent?.apply {
                // The presenter gets the down event as the starting point for the gesture.
                presenter.setOriginalPosOffset(downEvent)
                return true
            }
            return false
        }

        override fun onScroll(downEvent: MotionEvent?, scrollEvent: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            if (scrollEvent == null || downEvent == null) {
                return false
            }

            // Scrolls are consumed but not panned while pinching or with more than one finger.
            if (scaleGestureDetector.isCurrentlyPinching()) {
                return true
            }

            if (scrollEvent.pointerCount > 1) {
                return true
            }

            // The down and current events go to the presenter instead of distanceX/Y, so the pan
            // is measured from the gesture start rather than from the last scroll step.
            presenter.onViewPanned(downEvent, scrollEvent)
            return true
        }

        override fun onLongPress(longPress: MotionEvent) {
            presenter.onViewLongPressed(longPress.x, longPress.y)
        }
    }

    /**
     * Wraps ScaleGestureDetector with a pinching flag and a reference span. The factor sent to the
     * presenter is currentSpan / originalSpan: fingers spread from 200 px to 300 px give 1.5.
     */
    inner class BetterScaleDetector {
        private var isCurrentlyPinching = false

        fun isCurrentlyPinching() = isCurrentlyPinching

        var originalSpan = 0f
        var shouldResetZoom = false

        val detector: ScaleGestureDetector = ScaleGestureDetector(this@EditorSurfaceView.context, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                // The span is recorded even when the begin is refused below.
                originalSpan = detector.currentSpan
                // A pinch that starts within 250 ms of the last one ending finds the flag still
                // set and is refused for now, so no onScale calls follow until a later begin is
                // accepted.
                if (!isCurrentlyPinching()) {
                    isCurrentlyPinching = true
                    presenter.onPinchGestureStart(getLastKnownFingerLocations(), false)
                    return true
                }
                return false
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                if (isCurrentlyPinching()) {
                    // After resetZoomModePinchGesture, the first scale step takes the span again
                    // so the factor restarts at 1.0, and the presenter is told the pinch restarted
                    // (second argument true).
                    if (shouldResetZoom) {
                        originalSpan = detector.currentSpan
                        shouldResetZoom = false

                        presenter.onPinchGestureStart(getLastKnownFingerLocations(), true)
                    }

                    presenter.onPinchGesture(detector.currentSpan / originalSpan)
                    return true
                }
                return false
            }

            override fun onScaleEnd(detector: ScaleGestureDetector?) {
                presenter.onPinchGestureEnded()

                // The pinch still counts as active for another 250ms after it ends.
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        isCurrentlyPinching = false
                    }
                }, 250L)
            }
        })

        fun resetZoomModePinchGesture() {
            shouldResetZoom = true
        }
    }

    data class Insets(
            val top: Float,
            val bottom: Float,
            val left: Float,
            val right: Float)
}
