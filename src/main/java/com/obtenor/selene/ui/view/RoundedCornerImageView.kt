/*
 * ImageView that clips its drawing to a rounded rectangle the size of the whole view before the
 * superclass draws the image.
 */
package com.obtenor.selene.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import com.obtenor.androidcommons.util.Metrics

/**
 * ImageView that can be rounded at all of its corners.
 */
class RoundedCornerImageView : AppCompatImageView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        val path = Path()
        path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, Path.Direction.CW)
        // The clip is set before super.onDraw, so the image and anything else the superclass
        // paints are cut to the rounded outline.
        canvas.clipPath(path)
        super.onDraw(canvas)
    }

    companion object {
        /**
         * Lives in the companion, so all instances share one radius, 5 dp by default, and a change
         * shows in every view on its next draw.
         */
        var radius = Metrics.dpToPx(5f)
    }
}
