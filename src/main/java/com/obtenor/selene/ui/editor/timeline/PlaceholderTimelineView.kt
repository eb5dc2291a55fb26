/*
 * Placeholder timeline view that draws evenly spaced, translucent vertical ticks across its full
 * width. Each tick is centred vertically and sized from TimelineView's marker height and cell
 * width.
 */
package com.obtenor.selene.ui.editor.timeline

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.obtenor.androidcommons.util.Metrics
import kotlin.math.roundToInt

class PlaceholderTimelineView : View {
  private val fatPaint = Paint(Paint.ANTI_ALIAS_FLAG)

  constructor(context: Context) : this(context, null)
  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(
      context,
      attrs,
      defStyleAttr,
      0)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr,
      defStyleRes) {
    // ARGB with an alpha of 0x55, giving translucent white.
    fatPaint.color = 0x55ffffff
    fatPaint.strokeCap = Paint.Cap.ROUND
    fatPaint.strokeWidth = Metrics.dpToPx(3f / 4f)
  }

  override fun onDraw(canvas: Canvas) {
    // Equal top and bottom margins centre a tick that is MARKER_HEIGHT_PX tall. For example, a
    // height of 40 and a marker height of 20 give an inset of 10.
    val inset = (height - TimelineView.MARKER_HEIGHT_PX) / 2f
    val markerSpacePx = (TimelineView.CELL_WIDTH / 5f).roundToInt()

    // The range is inclusive, so a tick is also drawn at x equal to width when width is a multiple
    // of the spacing.
    for (x in 0..width step markerSpacePx) {
      canvas.drawLine(x.toFloat(), inset, x.toFloat(), height - inset, fatPaint)
    }
  }
}
