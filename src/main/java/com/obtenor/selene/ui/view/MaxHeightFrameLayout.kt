/*
 * FrameLayout whose measured height is capped at 70% of the display height, whatever height its
 * parent allows; width is measured as usual.
 */
package com.obtenor.selene.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.obtenor.androidcommons.util.Metrics
import kotlin.math.roundToInt

class MaxHeightFrameLayout : FrameLayout {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is dropped, even an exact one, and replaced by AT_MOST 70% of
        // the display: a 2000 px display gives a 1400 px cap, so shorter content wraps and taller
        // content is held to 1400 px.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((Metrics.getDisplayHeight() * 0.7).roundToInt(), View.MeasureSpec.AT_MOST))
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Each shorter constructor passes null or 0 for the missing arguments and ends at the
     * four-argument one.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : this(context, attrs, defStyle, 0)

    constructor(context: Context,
                attrs: AttributeSet?,
                defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
}
