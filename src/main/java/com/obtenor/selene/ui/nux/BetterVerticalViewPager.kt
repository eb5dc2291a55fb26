/*
 * Stacks NUX fragments in one container and moves forward through them one at a time. Dragging the
 * top page upward slides it and raises the next page's alpha; on release the top page either
 * animates off screen and is removed, or springs back. currentPosition indexes the top page, and
 * the page below it stays shown so the fade reveals it. Each new top page gets this object as its
 * SwipeViewCallback, so the touch listener attaches once that page's view exists. While the
 * activity is not attached, the pending step is kept in advanceState and replayed by
 * reconcileAdvanceState.
 */
package com.obtenor.selene.ui.nux

import android.support.v4.app.FragmentManager
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import com.obtenor.androidcommons.util.AssertUtils
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Metrics
import kotlin.math.roundToLong

/**
 * Stacks the NUX fragments in a container and advances from one to the next with a vertical
 * swipe, fading in the page being uncovered.
 */

class BetterVerticalViewPager(
    private val fragmentManager: FragmentManager,
    private val items: List<BaseNuxFragment>,
    private val pageChangedListener: PageChangedListener,
    private val attached: ActiveActivityInterface,
    private val container: Int) : BaseNuxFragment.SwipeViewCallback {

    interface PageChangedListener {
        fun onPageChanged(position: Int, currentFragment: BaseNuxFragment)
    }

    interface ActiveActivityInterface {
        fun isActivityAttached(): Boolean
    }

    enum class AdvanceState {
        NONE,
        NEEDS_ADVANCE_ANIMATION,
        NEEDS_FRAGMENT_ADVANCE
    }

    private val logger = Logger(BetterVerticalViewPager::class.java)
    private var velocityTracker: VelocityTracker? = VelocityTracker.obtain()!!
    private var currentPosition = 0
    private var advanceState: AdvanceState = AdvanceState.NONE

    init {
        val transaction = fragmentManager.beginTransaction()
        // Adding in reverse makes the first item the last child added, so its view lies above the
        // rest.
        items.reversed().forEach { item ->
            transaction.add(container, item)
            transaction.hide(item)
        }

        // Only the top page and the one under it are shown, which needs at least two items.
        transaction.show(items[0])
        transaction.show(items[1])
        transaction.commit()
        onVisibleToUser(items[0])
    }

    // Runs an advance that was deferred while the activity was not attached
    fun reconcileAdvanceState() {
        when (advanceState) {
            BetterVerticalViewPager.AdvanceState.NEEDS_ADVANCE_ANIMATION -> animateAdvance()
            BetterVerticalViewPager.AdvanceState.NEEDS_FRAGMENT_ADVANCE -> advanceFragment()
            else -> {}
        }
    }

    fun animateAdvance() {
        // If the activity is gone, only the state is recorded, and reconcileAdvanceState starts
        // the animation later.
        if (!attached.isActivityAttached()) {
            advanceState = AdvanceState.NEEDS_ADVANCE_ANIMATION
            return
        }

        // Slides the page up by a full display height, off the top.
        val finalTranslationY = -Metrics.getDisplayHeight().toFloat()
        val duration = calculateAnimationDuration(items[currentPosition].view!!.translationY, finalTranslationY)
        items[currentPosition].view!!.animate()
                .setDuration(duration)
                .translationY(finalTranslationY)
                .withEndAction {
                    advanceFragment()
                }
                .setUpdateListener {
                    updateOpacityForTranslationY(items[currentPosition].view!!.translationY, items[currentPosition + 1])
                }
                .start()
    }

    /**
     * Removes the top page, moves currentPosition on by one and shows the page after the new top,
     * so two pages stay shown until the last one.
     */
    private fun advanceFragment() {
        if (!attached.isActivityAttached()) {
            advanceState = AdvanceState.NEEDS_FRAGMENT_ADVANCE
            return
        }

        // Cleared before committing so a later reconcile does not repeat this advance.
        advanceState = AdvanceState.NONE

        val transaction = fragmentManager.beginTransaction()

        transaction.remove(items[currentPosition])
        currentPosition++
        AssertUtils.assertTrue(currentPosition < items.size)
        onVisibleToUser(items[currentPosition])
        if (currentPosition != items.size - 1) {
            transaction.show(items[currentPosition + 1])
        }

        transaction.commit()
    }

    private fun onVisibleToUser(fragment: BaseNuxFragment) {
        fragment.onBecameVisibleToUser()
        setSwipeTouchListener(fragment)
        pageChangedListener.onPageChanged(currentPosition, items[currentPosition])
    }

    override fun onSwipeViewReady(swipeView: View?) {
        swipeView?.setOnTouchListener(object : View.OnTouchListener {

            // rawY at ACTION_DOWN; moves are measured from it.
            var originalY = 0f

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // After release the tracker is null and touches are not consumed.
                velocityTracker?.let {
                    if (v == null || event == null) {
                        return false
                    }

                    val fragment = items[currentPosition]

                    if (fragment.isSwipeLocked) {
                        return false
                    }

                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            originalY = event.rawY
                        }
                        MotionEvent.ACTION_UP -> {
                            snap(fragment)
                        }
                        else -> {
                            // Clamped to zero or less, so only an upward drag moves the page; e.g.
                            // a finger 300 px above its start gives -300.
                            val translation = Math.min(event.rawY - originalY, 0f)
                            fragment.view?.translationY = translation
                            updateOpacityForTranslationY(translation, items[currentPosition + 1])
                            it.addMovement(event)
                        }
                    }

                    v.performClick()
                    return true
                }

                return false
            }
        })
    }

    /**
     * Time scales with distance so a full display height takes 500 ms; e.g. on a 1600 px display,
     * -400 to -1600 is 1200 px × 0.3125 = 375 ms.
     */
    private fun calculateAnimationDuration(fromTranslationY: Float, toTranslationY: Float): Long {
        return Math.abs(((toTranslationY - fromTranslationY) * MILLISECONDS_PER_PIXEL).roundToLong())
    }

    private fun snap(fragment: BaseNuxFragment) {
        val tracker = velocityTracker ?: return
        val fragmentView = fragment.view ?: return
        tracker.computeCurrentVelocity(ONE_SECOND)

        // Counts as a fling when vertical speed reaches the threshold or the drag exceeds 15% of
        // the display height.
        val fling =
                Math.abs(tracker.yVelocity) >= FLING_VELOCITY_THRESHOLD.toFloat() ||
                Math.abs(items[currentPosition].view!!.translationY.toDouble()) > FLING_DISTANCE_THRESHOLD

        if (Math.abs(fragmentView.translationY.toDouble()) > SNAP_THRESHOLD || fling) {
            animateAdvance()
        } else {
            // Otherwise the page animates back to rest while the next page fades out again.
            val nuxFragment = items[currentPosition]
            val nuxFragmentView = nuxFragment.view!!
            val duration = calculateAnimationDuration(nuxFragmentView.translationY, 0f)

            nuxFragment.view!!.animate()
                .setDuration(duration)
                .translationY(0f)
                .setUpdateListener {
                    updateOpacityForTranslationY(nuxFragment.view!!.translationY, items[currentPosition + 1])
                }
                .start()
        }
        // Clears recorded movements so the next gesture starts fresh.
        tracker.clear()
    }

    private fun updateOpacityForTranslationY(translationY: Float, nextPage: BaseNuxFragment) {
        nextPage.view?.let {
            // Alpha is the share of the display height travelled; e.g. -400 on a 1600 px display
            // gives 0.25, and a full slide gives 1.
            it.alpha = Math.abs(translationY / Metrics.getDisplayHeight())
        }
    }

    private fun setSwipeTouchListener(baseNuxFragment: BaseNuxFragment) {
        baseNuxFragment.getViewForSwipeListenerOrSetCallback(this)
    }

    fun release() {
        // Drops any deferred step, recycles the tracker once and stops further touch handling.
        advanceState = AdvanceState.NONE
        velocityTracker?.let {
            it.recycle()
            velocityTracker = null
        }
    }

    companion object {
        private const val FLING_VELOCITY_THRESHOLD = 50000
        private const val ONE_SECOND = 10000

        private val MILLISECONDS_PER_PIXEL = (500 / Metrics.getDisplayHeight().toDouble())
        private val SNAP_THRESHOLD = Metrics.getDisplayHeight() * 0.25
        private val FLING_DISTANCE_THRESHOLD = Metrics.getDisplayHeight() * 0.15
    }
}
