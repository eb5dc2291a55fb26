/*
 * Animates a keyframe outline from a region's rectangle into a small square at the add-keyframe
 * button, slides it vertically to a target Y while fading it out, and then calls back. Only one
 * animation runs at a time: currentAnimation holds the view and its animator, a request made while
 * it is set is ignored, and cancelAnimation clears it and suppresses the callback.
 */
package com.obtenor.selene.ui.editor.video

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import com.obtenor.androidcommons.util.AssertUtils
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.selene.core.Vector2D
import com.obtenor.selene.util.ViewUtils

import kotlin.math.min
import kotlin.math.roundToInt

class FrameAnimator {
    companion object {
        /**
         * The animator runs from 0 to this value: 0 to 1 is the shrink and move, and 1 to 1.5 is
         * the vertical slide.
         */
        const val MaxInterpolatorValue = 1.5f

        /** A simple linear interpolation function. */
        fun interpolateBetween(start: Float, end: Float, percent: Float): Float {
            AssertUtils.assertTrue(percent in 0F..1F)
            // For example, start 100, end 20 and percent 0.25 give 0.25 × -80 + 100 = 80.
            return percent * (end - start) + start
        }
    }

    // A pair of the view being animated and its running animator, if any.
    private var currentAnimation: Pair<View, ValueAnimator>? = null
    // If animating a keyframe, this boolean is set to indicate that the animation shouldn't call
    // back to its caller (because the caller explicitly called cancelAnimation()).
    private var cancelled = false


    fun cancelAnimation() {
        // If needed, set the alpha of the view being animated to 0 to prevent its accidental
        // visibility at the end.
        currentAnimation?.first?.alpha = 0f
        currentAnimation?.second?.cancel()
        currentAnimation = null
        // Checked before onFinished when an animation ends, and cleared when a new one starts.
        cancelled = true
    }

    fun animateKeyframeForRegion(keyframeView: View, region: VideoEditorPresenter.CurrentRegion,
                                 addKeyframeButtonCenter: Vector2D, toY: Float,
                                 onFinished: () -> Unit) {
        // Rectangles get a fixed 10 dp corner, while ovals get half the shorter side, so a 200×120
        // region gets radius 60.
        val radius = when (region.type) {
            VideoEditorPresenter.RegionType.RECTANGLE -> Metrics.dpToPx(10f)
            VideoEditorPresenter.RegionType.OVAL -> min(region.rect.width(), region.rect.height()) / 2f
        }

        handleAnimationsForDimensionsAndRadius(region.rect, keyframeView,
                addKeyframeButtonCenter, toY, radius, onFinished)
    }

    private fun handleAnimationsForDimensionsAndRadius(
            dimensions: Rect,
            keyframeView: View,
            addKeyframeButtonCenter: Vector2D,
            toY: Float,
            radius: Float,
            onFinished: () -> Unit) {
        // A request made while an animation is in progress is dropped, together with its
        // onFinished.
        if (currentAnimation != null) {
            // Already animating
            return
        }

        cancelled = false
        ViewUtils.setViewRect(keyframeView, dimensions)

        keyframeView.alpha = 1f

        // Transparent fill with a 2 dp white stroke, so only the outline shows.
        keyframeView.background = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            cornerRadius = radius
            setStroke(Metrics.dpToPxRounded(2f), Color.WHITE)
        }

        val animator = ValueAnimator.ofFloat(0f, MaxInterpolatorValue)

        currentAnimation = Pair(keyframeView, animator)

        // The final square is 20 dp on a side and centred on the button, so endX and endY are its
        // top-left corner.
        val endSize = Metrics.dpToPxRounded(20f)
        val endX = (addKeyframeButtonCenter.x() - endSize / 2f).toFloat()
        // For example, a button centre of (300, 900) with endSize 60 px gives an end corner of
        // (270, 870).
        val endY = (addKeyframeButtonCenter.y() - endSize / 2f).toFloat()

        animator.apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 500
            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val toInterpolatorValue = animation.animatedValue as Float
                    // Alpha falls linearly from 1 at value 0 to 0 at 1.5; at value 1.0 it is 1/3.
                    keyframeView.alpha = (MaxInterpolatorValue - toInterpolatorValue) / MaxInterpolatorValue

                    // Beyond 1, size and position stay at their end values and only translationY
                    // changes.
                    val percentDone = toInterpolatorValue.coerceIn(0F, 1F)
                    // A 200 px wide region shrinking to 60 px is 0.5 × -140 + 200 = 130 px wide at
                    // value 0.5.
                    val widthAtValue = interpolateBetween(dimensions.width().toFloat(), endSize.toFloat(), percentDone).roundToInt()
                    val heightAtValue = interpolateBetween(dimensions.height().toFloat(), endSize.toFloat(), percentDone).roundToInt()

                    val xAtValue = interpolateBetween(dimensions.left.toFloat(), endX, percentDone).roundToInt()
                    val yAtValue = interpolateBetween(dimensions.top.toFloat(), endY, percentDone).roundToInt()

                    // Rect takes right and bottom, so the width and height are added to the
                    // corner.
                    val viewRect = Rect(xAtValue, yAtValue, xAtValue + widthAtValue, yAtValue + heightAtValue)

                    ViewUtils.setViewRect(keyframeView, viewRect)

                    if (toInterpolatorValue >= 1f) {
                        // translationY goes from endY at value 1 to toY at 1.5, so at 1.25 it is
                        // halfway between them.
                        keyframeView.translationY = endY + (toInterpolatorValue - 1F) / .5F * (toY - endY)

                        // When the animator runs to completion, its last update reaches 1.5, so
                        // this branch runs at the end.
                        if (toInterpolatorValue >= MaxInterpolatorValue) {
                            if (!cancelled) {
                                onFinished()
                            }

                            // Clearing this lets the next request start; cancelAnimation clears it
                            // directly instead.
                            currentAnimation = null
                        }
                    }
                }
            })

            start()
        }
    }
}
