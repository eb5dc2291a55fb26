/*
 * Draws a tuning control made of a fixed dot, a main line and a field of hairline guide lines that
 * all slide along one axis as the user drags. The drag offset is turned into a tune value in [-1,
 * 1] and sent to the listener. onSizeChanged picks the mode: when width exceeds height, the line
 * is vertical and moves on x; otherwise it is horizontal and moves on y. The offsets are shared
 * state: onSizeChanged, setInitialTune and the scroll handler write them, and onDraw reads them.
 * Near zero the line snaps and locks, with hysteresis.
 */
package com.obtenor.selene.ui.editor.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.obtenor.androidcommons.util.Metrics
import kotlin.math.abs

class AngleTuneView : View {

    /**
     * Receives offset divided by half the active dimension, so values lie in [-1, 1], or exactly 0
     * when the line snaps to centre.
     */
    interface TuneChangeListener {

        fun onTuneChanged(tune: Float)
    }

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mainPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val auxPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gestureDetector: GestureDetector

    /**
     * Guide-line positions in px, rebuilt only for the active axis on a size change.
     */
    private var auxPointsXs: List<Int> = listOf()
    private var auxPointsYs: List<Int> = listOf()
    private var pointX = 0f
    private var pointY = 0f
    /**
     * Endpoints of the main line before the drag offset is added; in each mode the moving axis has
     * equal start and end.
     */
    private var tuneLeft = 0f
    private var tuneRight = 0f
    private var tuneTop = 0f
    private var tuneBottom = 0f
    /**
     * Current drag offset in px along the active axis; the other offset is zeroed whenever the
     * mode is chosen.
     */
    private var xOffset = 0f
    private var yOffset = 0f
    private var isLandscape = false
    /**
     * While true, the line is drawn at zero, but the stored offset keeps tracking the finger so
     * unlocking can compare against it.
     */
    private var isLockedAtZero = false
    /**
     * Clamped tune, applied as the offset on first layout.
     */
    private var initialTune = 0f
    private var listener: TuneChangeListener? = null

    fun setListener(tuneChangeListener: TuneChangeListener) {
        listener = tuneChangeListener
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        isClickable = true
        isFocusable = true

        dotPaint.apply {
            color = context.getColor(android.R.color.white)
            strokeCap = Paint.Cap.ROUND
            strokeWidth = Metrics.dpToPx(4f)
        }

        mainPaint.apply {
            color = context.getColor(android.R.color.white)
            strokeCap = Paint.Cap.ROUND
            strokeWidth = Metrics.dpToPx(2f)
        }

        auxPaint.apply {
            color = context.getColor(android.R.color.white)
            // Width 0 draws hairlines one pixel wide, whatever the scale.
            strokeWidth = 0f
        }

        gestureDetector = GestureDetector(context, GestureListener())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val wasLandscape = isLandscape
        // Width greater than height selects the vertical-line mode, which clears isLandscape.
        if (w > h) {
            isLandscape = false
            // Carries the old offset across a size change as the same fraction of half-size, read
            // from the axis that was active before: e.g. xOffset 100 with oldw 400 and w 800 gives
            // 200, and after a rotation yOffset 100 with oldh 400 and w 800 gives 200. On first
            // layout, initialTune is applied instead, e.g. 0.5 * 800 / 2 = 200.
            xOffset = if (!wasLandscape && oldw != 0) (xOffset * w / oldw)
            else if (oldh != 0) (yOffset * w / oldh).toFloat() else (initialTune * w / 2).toFloat()
            // Clears the inactive axis so a rotation does not leave a stale offset behind.
            yOffset = 0f
            pointX = w / 2f
            pointY = Metrics.dpToPx(5f)
            tuneLeft = w / 2f
            tuneRight = w / 2f
            tuneTop = Metrics.dpToPx(10f)
            tuneBottom = h - Metrics.dpToPx(10f)
            // Spans -w to 2w in 5dp steps, so the guides still cover the view when shifted by up
            // to half the width either way.
            auxPointsXs = (-w..w * 2 step Metrics.dpToPxRounded(5f)).toList()
        } else {
            isLandscape = true
            // Mirror of the branch above: yOffset 100 with oldh 400 and h 600 gives 150, and after
            // a rotation xOffset 100 with oldw 400 gives the same 150.
            yOffset = if (wasLandscape && oldh != 0) (yOffset * h / oldh)
            else if (oldw != 0) (xOffset * h / oldw).toFloat() else (initialTune * h / 2).toFloat()
            xOffset = 0f
            pointX = Metrics.dpToPx(15f)
            pointY = h / 2f
            tuneLeft = Metrics.dpToPx(20f)
            tuneRight = w - Metrics.dpToPx(20f)
            tuneTop = h / 2f
            tuneBottom = h / 2f
            auxPointsYs = (-h..h * 2 step Metrics.dpToPxRounded(5f)).toList()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // In this mode the dot moves 20dp right and the line loses 20dp at each end, e.g. the dot
        // sits at 35dp and the line spans 40dp to w - 40dp.
        val offset = if (isLandscape) Metrics.dpToPx(20f) else 0f
        canvas.drawPoint(pointX + offset, pointY, dotPaint)
        drawAux(canvas)
        if (isLandscape) {
            val yOff = if (isLockedAtZero) 0f else yOffset
            canvas.drawLine(tuneLeft + offset, tuneTop + yOff, tuneRight - offset, tuneBottom + yOff, mainPaint)
        } else {
            val xOff = if (isLockedAtZero) 0f else xOffset
            canvas.drawLine(tuneLeft + xOff, tuneTop, tuneRight + xOff, tuneBottom, mainPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // All touch input goes through the detector, and its result decides whether the event is
        // consumed.
        return gestureDetector.onTouchEvent(event)
    }

    /**
     * Clamps to [-1, 1]. If the view is already laid out, the offset is set at once, e.g. 0.5 with
     * height 400 gives yOffset 100; otherwise onSizeChanged applies it. It neither notifies the
     * listener nor clears the lock.
     */
    fun setInitialTune(tune: Float) {
        var useTune = tune
        if (tune > 1f) {
            useTune = 1f
        } else if (tune < -1f) {
            useTune = -1f
        }

        initialTune = useTune

        if (isLandscape && height != 0) {
            yOffset = initialTune * height / 2
            invalidate()
        } else if (!isLandscape && width != 0) {
            xOffset = initialTune * width / 2
            invalidate()
        }
    }

    private fun drawAux(canvas: Canvas) {
        if (isLandscape) {
            val yOff = if (isLockedAtZero) 0f else yOffset
            // Guides move by the same offset as the main line, including the snap to zero.
            auxPointsYs.map { it + yOff }
                .forEach {
                    canvas.drawLine(
                        tuneLeft + Metrics.dpToPx(25f),
                        it,
                        tuneRight - Metrics.dpToPx(25f),
                        it,
                        auxPaint
                    )
                }
        } else {
            val xOff = if (isLockedAtZero) 0f else xOffset
            auxPointsXs.map { it + xOff }
                .forEach {
                    canvas.drawLine(
                        it,
                        tuneTop + Metrics.dpToPx(5f),
                        it,
                        tuneBottom - Metrics.dpToPx(5f),
                        auxPaint
                    )
                }
        }
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Returning true claims the gesture, so the detector goes on delivering scroll events for
         * it.
         */
        override fun onDown(downEvent: MotionEvent): Boolean {
            return true
        }

        override fun onScroll(downEvent: MotionEvent,
                              scrollEvent: MotionEvent,
                              distanceX: Float,
                              distanceY: Float): Boolean {
            if (isLandscape) {
                // distanceY is the previous position minus the current one, so subtracting it
                // makes the line follow the finger.
                yOffset -= distanceY

                // Half the height is the limit, so the tune is offset / sizeLimit; e.g. height 400
                // with yOffset 100 reports 0.5.
                val sizeLimit = height / 2f
                val maxOffset = sizeLimit
                val minOffset = -sizeLimit

                when {
                    yOffset > maxOffset -> yOffset = maxOffset
                    yOffset < minOffset -> yOffset = minOffset
                }

                // Locks when under 5 px from centre and unlocks only past 20 px, so the line does
                // not flicker at the threshold. 0 is reported once on locking, and nothing is
                // reported while locked.
                if (!isLockedAtZero && abs(yOffset) < 5) {
                    isLockedAtZero = true
                    listener?.onTuneChanged(0f)
                } else if (isLockedAtZero && abs(yOffset) > 20) {
                    isLockedAtZero = false
                }

                if (!isLockedAtZero) {
                    listener?.onTuneChanged(yOffset / sizeLimit)
                }

            } else {
                // Same clamping, snapping and reporting as above, applied to x and half the width.
                xOffset -= distanceX

                        val sizeLimit = width / 2f
                val maxOffset = sizeLimit
                val minOffset = -sizeLimit

                when {
                    xOffset > maxOffset -> xOffset = maxOffset
                    xOffset < minOffset -> xOffset = minOffset
                }

                if (!isLockedAtZero && abs(xOffset) < 5) {
                    isLockedAtZero = true
                    listener?.onTuneChanged(0f)
                } else if (isLockedAtZero && abs(xOffset) > 20) {
                    isLockedAtZero = false
                }

                if (!isLockedAtZero) {
                    listener?.onTuneChanged(xOffset / sizeLimit)
                }
            }

            // Redraws after every scroll, even while locked.
            invalidate()
            return true
        }
    }
}
