package com.obtenor.selene.ui.library.thumbnail.view

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import com.obtenor.selene.util.TimeUtils

/**
 * Layout holding thumbnail content that can be swiped horizontally and snaps into place.
 */
class ThumbnailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes) {

  companion object {
    private const val SNAP_PX_THRESHOLD = 150
    private const val ONE_THIRD = 1f / 3f
    private const val DEFAULT_VELOCITY_X = 1000f
  }

  private var swipeListener: OnSwipeListener? = null

  private var isSnapping = false

  fun addOnSwipeListener(listener: OnSwipeListener) {
    swipeListener = listener
  }

  /**
   * Picks the nearest of three rest points: +width/3, 0 and -width/3. With width 900 and
   * translationX 200, the right gap is 100 and the centre gap is 200, so it snaps right to 300.
   */
  fun snap() {
    val rightSnapDist = width * ONE_THIRD
    val leftSnapDist = -width * ONE_THIRD

    val rightDiff = Math.abs(translationX - rightSnapDist)
    val leftDiff = Math.abs(translationX - leftSnapDist)
    val centerDiff = Math.abs(translationX)

    if (rightDiff < leftDiff) {
      if (rightDiff < centerDiff) {
        // Close to Right
        snapTo(rightSnapDist, DEFAULT_VELOCITY_X)
      } else {
        //Close to Middle
        snapTo(0f, DEFAULT_VELOCITY_X)
      }
    } else {
      if (leftDiff < centerDiff) {
        //Close to Left
        snapTo(leftSnapDist, DEFAULT_VELOCITY_X)
      } else {
        // Close to Middle
        snapTo(0f, DEFAULT_VELOCITY_X)
      }
    }
  }

  /**
   * A right swipe past 150 px with positive velocity leaves the view where it is, with no
   * animation. A left swipe past -150 px with negative velocity snaps to -width/3. Anything else
   * returns to 0.
   */
  fun snap(velocityX: Float) {
    val leftSnapDist = -width * ONE_THIRD
    //snapping which direction the user was swiping and they passed the threshold
    val userSwipeToRightHighEnough : Boolean = translationX > SNAP_PX_THRESHOLD && velocityX > 0
    val userSwipeToLeftHighEnough : Boolean = translationX < -SNAP_PX_THRESHOLD && velocityX < 0
    when {
      userSwipeToRightHighEnough -> {
        // the view stays where it is
      }
      userSwipeToLeftHighEnough -> {
        snapTo(leftSnapDist, velocityX)
      }
      else -> {
        snapTo(0f, velocityX)
      }
    }
  }

  fun close() {
    snapTo(0f, DEFAULT_VELOCITY_X)
  }

  private fun snapTo(toPixel: Float, velocityX: Float) {
    val translationDx = Math.abs(toPixel - translationX)
    // Distance over velocity gives seconds. For example, 300 px at the default 1000 gives 0.3 s,
    // which is 300 ms.
    val speedX = if (velocityX == 0f) DEFAULT_VELOCITY_X else velocityX
    val duration = Math.abs(translationDx / speedX)
    val millis = TimeUtils.secondsToMillis(duration)

    isSnapping = true
    animate()
        .setDuration(millis.toLong())
        .setInterpolator(DecelerateInterpolator())
        .translationX(toPixel)
        .setUpdateListener({
          calculateOnSwipe(translationX)
        })
        .withEndAction({
          isSnapping = false
        })
  }

  fun move(dX: Float) {
    // Drag input is ignored while a snap animation is flagged as running.
    if (isSnapping) return

    val rightSnapDist = width * ONE_THIRD
    val leftSnapDist = -width * ONE_THIRD
    var curX = translationX + dX

    // Clamps dragging to the same ±width/3 range that snap() uses.
    if (curX >= rightSnapDist) {
      curX = rightSnapDist
    } else if (curX <= leftSnapDist) {
      curX = leftSnapDist
    }

    translationX = curX

    calculateOnSwipe(translationX)
  }

  private fun calculateOnSwipe(translationX: Float) {
    val rightSnapDist = width * ONE_THIRD
    val leftSnapDist = -width * ONE_THIRD

    swipeListener?.let {
      // The first value reaches 1 at full right offset and the second at full left offset. Each is
      // negative while the view sits on the other side.
      it.onSwipe(translationX / rightSnapDist, translationX / leftSnapDist)
    }
  }

  interface OnSwipeListener {

    /**
     * Called when a swipe is detected in either direction.
     *
     * @param swipeFractionLeft The status of the swipe in the left direction where 0 is closed and 1 is all the way open.
     * @param swipeFractionRight The status of the swipe in the right direction where 0 is closed and 1 is all the way open.
     */
    fun onSwipe(swipeFractionLeft: Float, swipeFractionRight: Float)
  }
}
