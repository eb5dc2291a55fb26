/*
 * Builds a slide-in banner inside a given parent, fills it with one of three content layouts, and
 * hides it on a timer, on demand or after a fling. A toast holds a single inflated view for its
 * whole life; each public show overload swaps which child container is visible, records which
 * resources it shows, and hands off to the private show(Time). That method animates the view into
 * place and schedules a delayed slide-out on a main-looper Handler. dismiss and swipe gestures
 * clear that Handler's pending callbacks, so there is at most one timed hide for each toast at a
 * time.
 */
package com.obtenor.selene.ui.modal

import android.os.Handler
import android.os.Looper
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v7.widget.AppCompatTextView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.obtenor.androidcommons.util.Metrics
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.R
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.util.ViewUtils

import java.util.concurrent.TimeUnit

import kotlinx.android.extensions.LayoutContainer

/**
 * The constructor adds the view to containerForToastView straight away, so that parent must be a
 * RelativeLayout for the alignment rules set in init to apply; position is fixed for the life of
 * the toast.
 */
class RyloToast(
        activity: BaseActivity,
        containerForToastView: ViewGroup,
        val position: RyloToastPosition
) : LayoutContainer {
    /**
     * Bound to the main looper so the delayed hide and dismiss animations run on the UI thread,
     * whatever thread called show or dismiss.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    private val interpolator: AccelerateDecelerateInterpolator = AccelerateDecelerateInterpolator()

    /**
     * Inflated with a null root, so the layout's own root params are dropped and init sets them
     * explicitly.
     */
    override val containerView: View = activity.layoutInflater.inflate(R.layout.rylo_toast, null)
    /**
     * Assigned in init, after containerView exists, because GestureListener reads containerView
     * and the listener fields.
     */
    private val gestureDetector: GestureDetector
    /**
     * Only the options overload sets this; the other two overloads clear it, so swipes on those
     * layouts call nothing.
     */
    private var swipeToDismissListener: (() -> Unit)? = null
    private var currentClickListener: (() -> Unit)? = null

    /**
     * These ids and the visibility of the matching child container decide whether a repeated show
     * call changes anything; currentSingleTextRes is shared by the single-line and options
     * layouts.
     */
    private var currentIconRes: Int = 0
    private var currentTitleRes: Int = 0
    private var currentSubtitleRes: Int = 0
    private var currentSingleTextRes: Int = 0

    init {
        // The shorter screen side is used, so the width stays the same after rotation: on a
        // 1080x1920 display it is 1080 px in both orientations.
        val finalWidth = Math.min(Metrics.getDisplayHeight(), Metrics.getDisplayWidth())
        val layoutParams = RelativeLayout.LayoutParams(finalWidth, Metrics.dpToPxRounded(TOAST_HEIGHT_DP)).apply {
            when (position) {
                RyloToastPosition.TOP -> addRule(RelativeLayout.ALIGN_PARENT_TOP)
                RyloToastPosition.BOTTOM -> addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            addRule(RelativeLayout.CENTER_HORIZONTAL)
        }

        containerView.layoutParams = layoutParams
        // Starts hidden, so isShowing is false and the first call to any show overload always
        // passes its change check.
        containerView.visibility = View.GONE
        containerView.findViewById<ImageView>(R.id.toast_icon).background = activity.getDrawable(R.drawable.circle_red)

        // Added to the parent only once, here; every later show or hide just toggles visibility
        // and translation.
        containerForToastView.addView(containerView)

        gestureDetector = GestureDetector(activity, GestureListener())
        // Every touch goes through the detector; its result is what the touch listener returns, so
        // taps and flings on the banner are consumed here.
        containerView.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
    }

    /**
     * Reports visibility only, so it is still true while the slide-out animation is running, until
     * its end action sets GONE.
     */
    fun isShowing(): Boolean = containerView.visibility == View.VISIBLE

    /**
     * Shows the toast with the given icon, title and subtitle.
     * You may optionally provide a click listener, which is called when
     * the user taps on the toast.
     */
    fun show(@DrawableRes iconRes: Int,
             @StringRes titleRes: Int,
             @StringRes subtitleRes: Int,
             clickListener: (() -> Unit)? = null) {
        // Repeating the same icon, title and subtitle while this layout is visible does nothing:
        // the text is not rebound, the click listener is not replaced and the hide timer is not
        // restarted.
        if (currentIconRes != iconRes
                || currentTitleRes != titleRes
                || currentSubtitleRes != subtitleRes
                || containerView.findViewById<RelativeLayout>(R.id.toast_complex_container).visibility != View.VISIBLE
                || containerView.visibility != View.VISIBLE) {
            containerView.apply {
                findViewById<ImageView>(R.id.toast_icon).setImageResource(iconRes)
                findViewById<TextView>(R.id.toast_single_text).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.toast_complex_container).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.toast_options_container).visibility = View.GONE
                findViewById<TextView>(R.id.toast_title).text = context.getText(titleRes)
                findViewById<TextView>(R.id.toast_subtitle).text = context.getText(subtitleRes)
            }

            currentIconRes = iconRes
            currentTitleRes = titleRes
            currentSubtitleRes = subtitleRes
            // Replaces any listener from an earlier call, including with null when none is given.
            currentClickListener = clickListener
            swipeToDismissListener = null

            // This layout always uses TOAST_LENGTH; it takes no duration argument.
            show(TOAST_LENGTH)
        }
    }

    /**
     * Shows the toast with the given icon and text in a single line.
     * You may optionally provide a click listener, which is called when
     * the user taps on the toast.
     */
    fun show(@DrawableRes iconRes: Int,
             @StringRes singleTextRes: Int,
             duration: Time = TOAST_LENGTH,
             clickListener: (() -> Unit)? = null) {
        // Like the two-line check, but it tests the single-text view, so the same ids shown in the
        // options layout still count as a change and switch the layout.
        if (currentIconRes != iconRes
                || currentSingleTextRes != singleTextRes
                || containerView.findViewById<TextView>(R.id.toast_single_text).visibility != View.VISIBLE
                || containerView.visibility != View.VISIBLE) {
            containerView.apply {
                findViewById<ImageView>(R.id.toast_icon).setImageResource(iconRes)
                findViewById<RelativeLayout>(R.id.toast_complex_container).visibility = View.GONE
                findViewById<TextView>(R.id.toast_single_text).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.toast_options_container).visibility = View.GONE
                findViewById<TextView>(R.id.toast_single_text).text = context.getText(singleTextRes)
            }

            currentIconRes = iconRes
            currentSingleTextRes = singleTextRes
            // Taps on the body call this; the options layout sets it to null, so only its two
            // buttons react to taps.
            currentClickListener = clickListener
            swipeToDismissListener = null

            show(duration)
        }
    }

    /**
     * Shows the toast with the given icon. Multiple options will be shown
     * so that user can do additional action beyond the dismissal.
     */
    fun show(@DrawableRes iconRes: Int,
             @StringRes singleTextRes: Int,
             @StringRes leftMessage: Int,
             @StringRes rightMessage: Int,
             duration: Time = TOAST_LENGTH,
             leftClickListener: (() -> Unit)? = null,
             rightClickListener: (() -> Unit)? = null,
             swipedAwayListener: (() -> Unit)? = null) {

        // A change is detected from the icon, the title text and whether the options row is
        // visible; new left or right labels or listeners with an unchanged title are ignored while
        // it is showing.
        if (currentIconRes != iconRes
                || currentSingleTextRes != singleTextRes
                || containerView.findViewById<RelativeLayout>(R.id.toast_options_container).visibility != View.VISIBLE
                || containerView.visibility != View.VISIBLE) {
            containerView.apply {
                findViewById<ImageView>(R.id.toast_icon).setImageResource(iconRes)
                findViewById<RelativeLayout>(R.id.toast_complex_container).visibility = View.GONE
                findViewById<TextView>(R.id.toast_single_text).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.toast_options_container).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.message_title).text = context.getText(singleTextRes)
                findViewById<TextView>(R.id.message_left).text = context.getText(leftMessage)
                // The lambdas read the listeners when clicked, so a null listener gives a button
                // that does nothing when tapped.
                findViewById<TextView>(R.id.message_left).setOnClickListener { leftClickListener?.invoke() }
                findViewById<TextView>(R.id.message_right).text = context.getText(rightMessage)
                findViewById<TextView>(R.id.message_right).setOnClickListener { rightClickListener?.invoke() }
            }

            currentIconRes = iconRes
            currentSingleTextRes = singleTextRes
            currentClickListener = null
            swipeToDismissListener = swipedAwayListener

            show(duration)
        }
    }

    /**
     * Common display step for all overloads: start offset by one toast height beyond the attached
     * edge, slide to 0 over ANIMATION_DURATION, then slide back after duration.
     */
    private fun show(duration: Time) {
        // TOP gives a negative offset (above its final place) and BOTTOM a positive one (below
        // it), so the toast always enters and leaves through its own edge.
        val animationTranslationY = when (position) {
            RyloToastPosition.TOP -> Metrics.dpToPx(-TOAST_HEIGHT_DP)
            RyloToastPosition.BOTTOM -> Metrics.dpToPx(TOAST_HEIGHT_DP)
        }

        containerView.apply {
            // Clears any horizontal offset left on the view from an earlier swipe, so a reshown
            // toast is centred again.
            translationX = 0f
            translationY = animationTranslationY
            visibility = View.VISIBLE

            // Runs even if the toast is already visible, so a changed layout jumps back to the
            // offset and slides in again.
            animate()
                    .translationY(0f)
                    .setInterpolator(interpolator)
                    .setDuration(ANIMATION_DURATION.millis())
        }

        // Hides the toast after the visible duration. dismiss(), a fling and a new show() clear
        // this callback through removeCallbacksAndMessages, so it cannot slide out a toast that is
        // already gone or one shown after it.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            containerView.animate()
                    .translationY(animationTranslationY)
                    .setInterpolator(interpolator)
                    .setDuration(ANIMATION_DURATION.millis())
                    .withEndAction {
                        containerView.visibility = View.GONE
                    }
        }, duration.millis())
    }

    /**
     * The listener runs in both cases: at once if there is nothing to animate, or after the
     * slide-out finishes.
     */
    fun dismiss(listener: (() -> Unit)? = null) {
        // Are we showing?
        // If the view is hidden or already animating, only notify the listener.
        if (containerView.visibility != View.VISIBLE
                || containerView.animation != null) {
            listener?.invoke()
            return
        }

        val animationTranslationY = when (position) {
            RyloToastPosition.TOP -> Metrics.dpToPx(-TOAST_HEIGHT_DP)
            RyloToastPosition.BOTTOM -> Metrics.dpToPx(TOAST_HEIGHT_DP)
        }

        handler.removeCallbacksAndMessages(null)
        // Posted rather than run inline, so the slide-out starts on the main thread on a later
        // message, after the pending hide has been removed.
        handler.post {
            containerView.animate()
                    .translationY(animationTranslationY)
                    .setInterpolator(interpolator)
                    .setDuration(ANIMATION_DURATION.millis())
                    .withEndAction {
                        // GONE is set before the listener runs, so isShowing is already false
                        // inside the listener.
                        containerView.visibility = View.GONE
                        listener?.invoke()
                    }
        }
    }

    /**
     * Inner so it can read the toast's current listeners, view and position.
     */
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Called for a tap without a scroll or fling; returning true marks the tap as handled even
         * when no listener is set.
         */
        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            currentClickListener?.invoke()
            return true
        }

        /**
         * Returning true here is what lets GestureDetector go on to report the later tap and fling
         * events of the gesture.
         */
        override fun onDown(event: MotionEvent): Boolean {
            return true
        }

        /**
         * Distances are the absolute pixel gap between the down and up events; velocities are
         * signed, in pixels per second.
         */
        override fun onFling(event1: MotionEvent, event2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val xDiff = Math.abs(event2.x - event1.x)
            val yDiff = Math.abs(event2.y - event1.y)

            // The horizontal case takes priority: with xDiff 150 and yDiff 300, a slow sideways
            // speed with a fast vertical one matches no branch and nothing is dismissed.
            if (xDiff > SWIPE_MIN_DISTANCE) {
                if (velocityX > SWIPE_THRESHOLD_VELOCITY) {
                    ViewUtils.translateRightAndHide(containerView)
                    // On right swipe, dismiss all listeners
                    swipeToDismissListener?.invoke()
                    handler.removeCallbacksAndMessages(null)
                    return true
                } else if (velocityX < -SWIPE_THRESHOLD_VELOCITY) {
                    ViewUtils.translateLeftAndHide(containerView)
                    // On left swipe, dismiss all listeners
                    swipeToDismissListener?.invoke()
                    handler.removeCallbacksAndMessages(null)
                    return true
                }
            } else if (yDiff > SWIPE_MIN_DISTANCE) {
                // A vertical fling only dismisses toward the edge the toast is attached to: up for
                // TOP, down for BOTTOM.
                if (velocityY < -SWIPE_THRESHOLD_VELOCITY && position == RyloToastPosition.TOP) {
                    ViewUtils.translateUpAndHide(containerView)
                    // On up swipe, dismiss all listeners
                    swipeToDismissListener?.invoke()
                    handler.removeCallbacksAndMessages(null)
                    return true
                } else if (velocityY > SWIPE_THRESHOLD_VELOCITY && position == RyloToastPosition.BOTTOM) {
                    ViewUtils.translateDownAndHide(containerView)
                    // On down swipe, dismiss all listeners
                    swipeToDismissListener?.invoke()
                    handler.removeCallbacksAndMessages(null)
                    return true
                }
            }
            // Flings that do not qualify are still consumed, and the timed hide stays scheduled.
            return true
        }

        /**
         * Both limits are raw pixel and pixel-per-second values, not converted from dp, so the
         * physical distance needed changes with screen density.
         */
        private val SWIPE_MIN_DISTANCE = 120
        private val SWIPE_THRESHOLD_VELOCITY = 200
    }

    /**
     * Chooses both the parent alignment rule and the direction of the slide animations.
     */
    enum class RyloToastPosition {
        TOP,
        BOTTOM
    }

    /**
     * TOAST_LENGTH is the default visible time; either constant can be passed as the duration of
     * the overloads that accept one.
     */
    companion object {
        private const val TOAST_HEIGHT_DP = 100f
        /**
         * Used for the slide-in, the timed slide-out and dismiss alike.
         */
        internal val ANIMATION_DURATION = Time(350, TimeUnit.MILLISECONDS)
        val TOAST_LENGTH = Time(5, TimeUnit.SECONDS)
        val TOAST_LENGTH_LONG = Time(8, TimeUnit.SECONDS)
    }
}
