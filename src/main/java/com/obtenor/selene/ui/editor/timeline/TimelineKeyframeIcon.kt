/*
 * Image view that marks one camera keyframe on the timeline with a dot. setUpLayout must run
 * first, because the layout parameters place the icon in a RelativeLayout after the anchor view,
 * centred vertically and shifted by the keyframe's start time. setHighlighted and setNormal swap
 * the dot drawable and rebuild the layout only when the state actually changes.
 */
package com.obtenor.selene.ui.editor.timeline

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.selene.R
import com.obtenor.selene.core.CameraKeyframe

class TimelineKeyframeIcon : AppCompatImageView, TimelineKeyframeView {

  override lateinit var position: TimelineKeyframeView.TimelinePosition
  /**
   * Must be set before setUpLayout or update, because the layout reads its rangeStart.
   */
  override lateinit var cameraKeyframe: CameraKeyframe
  private var anchorViewId: Int = 0
  private var isHighlighted = false

  constructor(context: Context) : super(context)
  init {
    scaleType = ImageView.ScaleType.FIT_XY
  }

  private fun updateLayoutParams() {

    val sizePx = Metrics.dpToPx(KEYFRAME_ICON_WIDTH_DP).toInt()

    val lpIcon = RelativeLayout.LayoutParams(sizePx, sizePx)
    lpIcon.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
    lpIcon.addRule(RelativeLayout.END_OF, anchorViewId)
    // Subtracting half the size centres the dot on the timestamp's pixel offset. For example, an
    // offset of 100 px and a 60 px icon give a start margin of 70.
    lpIcon.marginStart = TimelineView.getPxOffsetFromTimestamp(cameraKeyframe.rangeStart) - sizePx / 2
    layoutParams = lpIcon
  }

  override fun left(): Int {
    return left
  }

  override fun right(): Int {
    return right
  }

  override fun setUpLayout(anchorView: View) {
    anchorViewId = anchorView.id
    setImageResource(R.drawable.timeline_dot)
    updateLayoutParams()
  }

  override fun update() {
    updateLayoutParams()
  }

  fun setHighlighted() {
    if (isHighlighted) return
    isHighlighted = true
    setImageResource(R.drawable.timeline_dot_selected)
    updateLayoutParams()
  }

  fun setNormal() {
    if (!isHighlighted) return
    isHighlighted = false
    setImageResource(R.drawable.timeline_dot)
    updateLayoutParams()
  }

  companion object {

    const val KEYFRAME_ICON_WIDTH_DP = 20f
  }
}
