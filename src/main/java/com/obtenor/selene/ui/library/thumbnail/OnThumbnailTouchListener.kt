/*
 * Watches touch events on a thumbnail RecyclerView and turns mostly horizontal swipes and flings
 * into thumbnail movement. Each event goes through the GestureDetector to the private
 * ThumbnailGestureListener. On down, that listener finds the thumbnail view holder under the
 * finger and resets a small state machine: NONE until a horizontal scroll begins, INTERCEPTED
 * while the thumbnail follows the finger, and LONG_PRESSED once onLongPressStarted is called from
 * outside. ACTION_UP is caught here before the detector sees it, so the holder can snap back or
 * end its long press.
 */
package com.obtenor.selene.ui.library.thumbnail

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent

import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.model.Asset
import com.obtenor.selene.ui.library.thumbnail.holder.BaseLibraryThumbnailViewHolder

import kotlin.math.abs

class OnThumbnailTouchListener(context: Context, listener: SwipeStartListener) : RecyclerView.OnItemTouchListener {

    enum class State {
        NONE,
        INTERCEPTED,
        LONG_PRESSED
    }

    interface SwipeStartListener {
        fun onStartedToSwipe(asset: Asset?)
        fun onNewLongPressedPointerLocation(newBeginning: Float)
    }

    companion object {
        private val logger = Logger(OnThumbnailTouchListener::class.java)
    }

    private val thumbnailGestureListener: ThumbnailGestureListener
    private val thumbnailGestureDetector: GestureDetector

    init {
        thumbnailGestureListener = ThumbnailGestureListener(listener)
        thumbnailGestureDetector = GestureDetector(context, thumbnailGestureListener)
        // The detector's own long-press detection is turned off, so LONG_PRESSED is entered only
        // through onLongPressStarted.
        thumbnailGestureDetector.setIsLongpressEnabled(false)
    }

    /**
     * Returns true only when the detector reports the event handled, which makes the RecyclerView
     * send the rest of the gesture to onTouchEvent.
     */
    override fun onInterceptTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent) : Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            thumbnailGestureListener.onUp()
        }
        return updateGesture(recyclerView, motionEvent)
    }

    override fun onTouchEvent(recycler: RecyclerView, motionEvent: MotionEvent) {
        if (motionEvent.action == MotionEvent.ACTION_UP)
            thumbnailGestureListener.onUp()
         updateGesture(recycler, motionEvent)
    }

    /**
     * Switches the current gesture so later scrolls report pointer x instead of moving the
     * thumbnail; the next down resets it.
     */
    fun onLongPressStarted() {
        thumbnailGestureListener.onLongPressStarted()
    }

    private fun updateGesture(recyclerView: RecyclerView, motionEvent: MotionEvent): Boolean {
        // The listener needs the current RecyclerView to find the child under the down event, so
        // it is set before every event.
        thumbnailGestureListener.recyclerView = recyclerView
        return thumbnailGestureDetector.onTouchEvent(motionEvent)
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }

    private class ThumbnailGestureListener(val listener: SwipeStartListener)
        : GestureDetector.OnGestureListener {

        var recyclerView: RecyclerView? = null
        var state: State = State.NONE
        var viewHolder: BaseLibraryThumbnailViewHolder? = null
        var hasFlinged = false

        fun onLongPressStarted() {
            state = State.LONG_PRESSED
        }

        override fun onShowPress(motionEvent: MotionEvent) {

        }

        override fun onLongPress(motionEvent: MotionEvent) {

        }

        /**
         * Resets per-gesture state and remembers the thumbnail holder under the finger, if any;
         * returning false keeps the down event itself unclaimed.
         */
        override fun onDown(downEvent: MotionEvent): Boolean {
            state = State.NONE
            hasFlinged = false
            viewHolder = null

            recyclerView?.findChildViewUnder(downEvent.x, downEvent.y)?.let { itemView ->
                recyclerView?.findContainingViewHolder(itemView)?.let { vh ->
                    if (vh is BaseLibraryThumbnailViewHolder) {
                        viewHolder = vh
                    }
                }
            }

            return false
        }

        override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
            logger.v("thumbnailGestureDetector onSingleTapUp")
            return false
        }

        override fun onScroll(downEvent: MotionEvent, moveEvent: MotionEvent,
                              distanceX: Float, distanceY: Float): Boolean {

            // If we receive scroll that isn't somewhat horizontal don't attempt to handle it
            if ((state == State.NONE && abs(distanceX) < 20 * abs(distanceY)))
                return false

            // The first accepted scroll notifies the listener once and claims the gesture.
            if (state == State.NONE) {
                listener.onStartedToSwipe(viewHolder?.asset)
                state = State.INTERCEPTED
            }
            var didHandle = false
            // Without a holder under the finger the scroll is reported as unhandled, even after
            // the listener was told.
            viewHolder?.let {
                if (state == State.INTERCEPTED) {
                    // distanceX is the previous x minus the current x, so it is negated to move
                    // the thumbnail with the finger.
                    it.moveThumbnail(-distanceX)
                } else if (state == State.LONG_PRESSED) {
                    listener.onNewLongPressedPointerLocation(moveEvent.x)
                }
                didHandle = true
            } ?: run {
                didHandle = false
            }

            return didHandle
        }

        override fun onFling(downEvent: MotionEvent, moveEvent: MotionEvent,
                             velocityX: Float, velocityY: Float): Boolean {

            // If the fling isn't mostly horizontal don't attempt to handle it
            if (abs(velocityY) > abs(velocityX))
                return false

            // If we received a fling while we're already long pressing don't attempt to handle it
            if (state == State.LONG_PRESSED)
                return false

            logger.v("thumbnailGestureDetector onFling, velocityX=" + velocityX)
            // Marks the fling so onUp does not also snap without a velocity.
            hasFlinged = true
            listener.onStartedToSwipe(viewHolder?.asset)

            var didHandle = false
            viewHolder?.let {
                it.snap(velocityX)
                didHandle = true
            } ?: run {
                didHandle = false
            }

            return didHandle
        }

        /**
         * Ends a gesture: it snaps the holder when no fling was recorded, and it finishes any long
         * press, returning to NONE.
         */
        fun onUp() {
            viewHolder?.let {
                if (!hasFlinged) {
                    logger.v("onUp, should snap")
                    it.snap()
                }
                if (state == State.LONG_PRESSED) {
                    it.onLongPressFinished()
                    state = State.NONE
                }
            }
        }
    }
}
