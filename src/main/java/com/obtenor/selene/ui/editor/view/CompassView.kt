/*
 * Draws a filled wedge that shows a field of view: setFOV sets its width and setAngle sets its
 * direction. onSizeChanged fits the wedge's circle into a square the size of the view's height,
 * centred horizontally and inset 8dp. Defaults are a 64-degree wedge at -90 degrees, which on a
 * canvas points straight up.
 */
package com.obtenor.selene.ui.editor.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.selene.core.CameraTimelineController

class CompassView : View {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var oval: RectF = RectF()

    private var rotationDegrees = -90f
    private var widthDegrees: Float = 64f

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        paint.color = context.getColor(android.R.color.white)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val margin = Metrics.dpToPx(8f)

        oval.set(w / 2f - h / 2f + margin, margin, w / 2f + h / 2f - margin, h - margin)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // useCenter true closes the arc through the centre, giving a pie slice centred on
        // rotationDegrees.
        canvas.drawArc(oval, rotationDegrees - widthDegrees / 2, widthDegrees, true, paint)
    }

    fun setFOV(fov: Double) {
        // fov is in radians and is clamped before conversion, e.g. PI/2 gives 90 degrees, and
        // anything below 0.1 rad becomes about 5.7 degrees.
        this.widthDegrees = Math.toDegrees(fov.coerceIn(0.1, CameraTimelineController.getMaxCameraFOV())).toFloat()
        invalidate()
    }

    fun setAngle(angle: Float) {
        // Canvas angles run clockwise from the positive x axis, so an angle of 0 maps to -90 (up)
        // and PI/2 maps to -180 (left), turning counterclockwise.
        rotationDegrees = -Math.toDegrees(angle + Math.PI/2).toFloat()
        invalidate()
    }
}
