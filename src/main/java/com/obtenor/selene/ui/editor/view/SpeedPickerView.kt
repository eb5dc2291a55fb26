/*
 * A LinearLayout of speed choices, with one cell per entry in SPEEDS and at most one cell
 * highlighted at a time. Touches go through a GestureDetector, so both the first press and a drag
 * select the cell under the finger. Selecting a cell greys out the previous one and reports the
 * new speed to the listener. setNewCurrentSegment stores that listener and highlights the cell for
 * a given speed without reporting it. lastSelected is the state that both paths read and replace.
 */
package com.obtenor.selene.ui.editor.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.selene.R
import com.obtenor.selene.ui.editor.timeline.TimelineSpeedPointSection

class SpeedPickerView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
    : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * The shorter constructors pass null attrs and 0 style values down to the four-argument
     * constructor.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attrs,
        defStyleAttr,
        0
    )

    companion object {
        // One cell is built per value, in this order; these values are also what the listener
        // receives.
        private val SPEEDS = listOf(2, 4, 8, 12, 16)
    }

    /**
     * Stacks a small grey dot for the unselected state with a coloured circle, an inner circle and
     * the speed number for the selected state; visibility decides which state shows.
     */
    @SuppressLint("ViewConstructor")
    class SpeedCellView(context: Context, val speed: Int) : RelativeLayout(context) {

        private val greyedOutState = ImageView(context)
        private val highlightedStateInnerCircle = ImageView(context)
        private val highlightedState = ImageView(context)
        private val highlightedText = TextView(context)

        init {
            greyedOutState.background = context.getDrawable(R.drawable.greyed_out_speed_circle)
            // The grey dot is a fixed 10dp square in the centre, while the highlighted layers fill
            // the cell.
            greyedOutState.layoutParams = RelativeLayout.LayoutParams(
                Metrics.dpToPxRounded(10f),
                Metrics.dpToPxRounded(10f)
            ).apply { addRule(CENTER_IN_PARENT) }
            addView(greyedOutState)

            highlightedText.text = speed.toString()
            highlightedText.setTextColor(context.getColor(android.R.color.black))
            // The circle drawable is tinted by speed using SRC_IN, which keeps its shape and
            // replaces its colour; any speed not matched uses the default colour.
            val circleImage = context.getDrawable(R.drawable.speed_circle)!!.apply {
                val color = when (speed) {
                    2, 4 -> R.color.speed_default
                    8 -> R.color.speed_4
                    12 -> R.color.speed_8
                    16 -> R.color.speed_12
                    24 -> R.color.speed_16
                    else -> R.color.speed_default
                }
                setColorFilter(context.getColor(color), PorterDuff.Mode.SRC_IN)
            }
            highlightedStateInnerCircle.setImageResource(R.drawable.speed_inner_circle)
            highlightedState.setImageDrawable(circleImage)

            highlightedState.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            ).apply { addRule(CENTER_IN_PARENT) }
            highlightedState.visibility = View.GONE

            highlightedStateInnerCircle.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            ).apply {
                // A 1dp inset on every side makes the inner circle sit just inside the coloured
                // one.
                marginStart = Metrics.dpToPxRounded(1f)
                marginEnd = Metrics.dpToPxRounded(1f)
                topMargin = Metrics.dpToPxRounded(1f)
                bottomMargin = Metrics.dpToPxRounded(1f)
                addRule(CENTER_IN_PARENT)
            }
            highlightedStateInnerCircle.visibility = View.GONE

            highlightedText.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply { addRule(CENTER_IN_PARENT) }
            highlightedText.visibility = View.GONE

            // Children added later draw above earlier ones, so the text sits over the inner
            // circle, which sits over the coloured circle and the grey dot.
            addView(highlightedState)
            addView(highlightedStateInnerCircle)
            addView(highlightedText)
        }

        /**
         * Shows all three highlighted layers and hides the dot; greyOut does the reverse, so a
         * cell is always in one state or the other.
         */
        fun highlight() {
            greyedOutState.visibility = View.GONE
            highlightedText.visibility = View.VISIBLE
            highlightedStateInnerCircle.visibility = View.VISIBLE
            highlightedState.visibility = View.VISIBLE
        }

        fun greyOut() {
            highlightedState.visibility = View.GONE
            highlightedText.visibility = View.GONE
            highlightedStateInnerCircle.visibility = View.GONE
            greyedOutState.visibility = View.VISIBLE
        }
    }

    private val gestureDetector: GestureDetector
    private var currentSegment: TimelineSpeedPointSection? = null

    /**
     * The highlighted cell, or null when none is highlighted; it is compared against new picks to
     * skip repeat selections.
     */
    private var lastSelected: SpeedCellView? = null
    private var listener: ((Int) -> Unit)? = null

    init {
        SPEEDS.map { SpeedCellView(context, it) }
            .forEach {
                // Every cell gets a weight of 1, so the cells share the space equally.
                it.layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    1f
                )
                addView(it)
            }
        gestureDetector = GestureDetector(context, GestureListener())
    }

    /**
     * Every touch goes to the gesture detector; because onDown returns true, the press is consumed
     * and the later move events reach onScroll.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent?): Boolean {
        return gestureDetector.onTouchEvent(e)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return handleEvent(e)
        }

        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // Uses e2, the latest move event, so dragging across the strip keeps switching cells.
            return handleEvent(e2)
        }

        /**
         * Does nothing unless the touch is over a cell other than the highlighted one, so the
         * listener fires once per change rather than on every move event. Always returns true so
         * the view keeps receiving the gesture.
         */
        private fun handleEvent(e2: MotionEvent): Boolean {
            val child = getSelectedCell(e2)
            if (child != null && lastSelected != child) {
                lastSelected?.greyOut()
                child.highlight()
                lastSelected = child
                listener?.invoke(child.speed)
                currentSegment?.speed = child.speed
            }
            return true
        }

        private fun getSelectedCell(e2: MotionEvent): SpeedCellView? {
            return (0 until childCount).map { this@SpeedPickerView.getChildAt(it) }
                .filterIsInstance<SpeedCellView>()
                .firstOrNull {
                    // Uses strict comparisons, so a touch exactly on a cell edge or outside every
                    // cell matches nothing and leaves the selection unchanged.
                    e2.x > it.left && e2.x < it.right && e2.y > it.top && e2.y < it.bottom
                }
        }
    }

    /**
     * Only moves the highlight and does not call the listener. If no cell has the given speed, the
     * previous cell is greyed out and nothing remains highlighted.
     */
    fun setNewCurrentSegment(listener: (Int) -> Unit, speed: Int) {
        this.listener = listener
        // Every child can be cast because init adds only SpeedCellView children.
        val views = (0 until childCount).map { this.getChildAt(it) as SpeedCellView }
        val view = views.firstOrNull { it.speed == speed }
        if (view != lastSelected) {
            lastSelected?.greyOut()
            lastSelected = view
            lastSelected?.highlight()
        }
    }

}
