package com.obtenor.selene.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.obtenor.androidcommons.util.Metrics

/**
 * Blocks out its own view sans a cutout at the top
 */
class ViewWithCutout : View {

    companion object {
        val CUT_OUT_RADIUS = Metrics.dpToPx(50f)
        val ROUND_RECT_RADIUS = Metrics.dpToPx(15f)
        val ROUNDING_FUDGE = Metrics.dpToPx(3f) // extra borders around the rounded cutouts
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val duffXferModeClear = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    private val cutoutRect = RectF()
    private val rectangleCutoutRect = RectF()
    private val roundEdgeLeftRect = RectF()
    private val roundEdgeRightRect = RectF()

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        setLayerType(LAYER_TYPE_HARDWARE, null) // draw into a layer so the CLEAR xfermode leaves transparent pixels
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // fill the entire view with white paint
        paint.xfermode = null
        paint.color = context.getColor(android.R.color.white)
        paint.style = Paint.Style.FILL
        canvas.drawPaint(paint)

        // cut out the holes
        paint.xfermode = duffXferModeClear

        // circle at center
        cutoutRect.set(
                width / 2f - CUT_OUT_RADIUS,
                0f - CUT_OUT_RADIUS,
                width / 2f + CUT_OUT_RADIUS,
                0f + CUT_OUT_RADIUS
        )

        // Corner radii of half the square's side make this a circle; centered on the top edge,
        // only its lower half falls inside the view.
        canvas.drawRoundRect(
                cutoutRect,
                CUT_OUT_RADIUS,
                CUT_OUT_RADIUS,
                paint
        )

        // cut out a rectangle from the top of the view to match up with the edges of the circle
        val dRectWiggleRoom = CUT_OUT_RADIUS + ROUND_RECT_RADIUS - Math.sqrt((CUT_OUT_RADIUS * CUT_OUT_RADIUS).toDouble() - (ROUND_RECT_RADIUS * ROUND_RECT_RADIUS)).toFloat()
        // dRectWiggleRoom above is R + r − √(R² − r²), with R = CUT_OUT_RADIUS and r =
        // ROUND_RECT_RADIUS; for 50 and 15 that is 65 − 47.7 ≈ 17.3.
        val rectStartX = width / 2f - CUT_OUT_RADIUS - ROUND_RECT_RADIUS
        val rectEndX = width / 2f + CUT_OUT_RADIUS + ROUND_RECT_RADIUS
        // The band spans the circle plus r on each side, from the top edge down to r.
        val rectBottom = ROUND_RECT_RADIUS
        rectangleCutoutRect.set(
                rectStartX,
                0f,
                rectEndX,
                rectBottom
        )

        canvas.drawRect(rectangleCutoutRect, paint)

        // use the fudge factor to extend the rounded rect area a little along the x axis, such that the circle can occlude the rounded side, but leave a visible border
        paint.xfermode = null
        // With no xfermode these wedges paint white again, rounding the outer ends of the cleared
        // band.
        roundEdgeLeftRect.set(
                rectStartX - dRectWiggleRoom - ROUNDING_FUDGE,
                0f,
                rectStartX + dRectWiggleRoom,
                2f * ROUND_RECT_RADIUS + ROUNDING_FUDGE
        )
        // Angles start at three o'clock and run clockwise, so 270° sweeping 90° is this oval's
        // upper-right quarter.
        canvas.drawArc(roundEdgeLeftRect, 270f, 90f, true, paint)
        roundEdgeRightRect.set(
                rectEndX - dRectWiggleRoom,
                0f,
                rectEndX + dRectWiggleRoom + ROUNDING_FUDGE,
                2f * ROUND_RECT_RADIUS + ROUNDING_FUDGE
        )
        // 180° sweeping 90° is the upper-left quarter, mirroring the left wedge.
        canvas.drawArc(roundEdgeRightRect, 180f, 90f, true, paint)
    }
}
