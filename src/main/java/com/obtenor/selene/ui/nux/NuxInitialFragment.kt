/*
 * Shows the first setup card, which plays a chained entrance animation and then reports whether
 * this phone supports the app. The icon scale-in starts the text fade, the subtitle fade starts
 * the bottom-menu fade, and that fade schedules the compatibility result on the main thread. FULL
 * and PARTIAL unlock swiping to the next card, while UNSUPPORTED hides the way forward. The
 * learn-more link opens a support page or a compatibility dialog, depending on the same status.
 */
package com.obtenor.selene.ui.nux

import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.rahatarmanahmed.cpv.CircularProgressView
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.R
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.ViewUtils

class NuxInitialFragment : BaseNuxFragment(R.layout.fragment_nux_initial, Analytics.NuxCardType.WELCOME) {

    /**
     * Null before the view is created or after it is destroyed.
     */
    override fun getViewForSwipeListener(): View? {
        return view?.findViewById(R.id.root)
    }

    /**
     * Each step in the chain returns early once the fragment has no activity, because it runs from
     * animation callbacks that can fire after detachment.
     */
    private fun fadeInText() {
        if (activity == null) {
            return
        }

        view!!.findViewById<TextView>(R.id.title).animate()
            .setDuration(500)
            .alpha(1f)

        // Title and subtitle fade together over 500 ms; only the subtitle's end action continues
        // the chain, so the next step is started once, not twice.
        view!!.findViewById<TextView>(R.id.subtitle).animate()
            .setDuration(500)
            .alpha(1f)
            .withEndAction { fadeInBottomMenu() }
    }

    private fun fadeInBottomMenu() {
        if (activity == null) {
            return
        }

        view!!.findViewById<LinearLayout>(R.id.nux_initial_bottom_menu)
            .animate()
            .setDuration(500)
            .setStartDelay(500)
            .alpha(1f)
            .withEndAction {
                // Timing example: 250 ms icon, 500 ms text, 500 ms delay plus 500 ms menu fade,
                // then a 500 ms wait, so the compatibility result appears about 2250 ms after the
                // view is created.
                DispatchQueue.onMainAfter(Time.initWithMillis(500),
                    Runnable { this.handleCompatibilityReturn() })
            }
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        view!!.findViewById<ImageView>(R.id.icon)
            .animate()
            .setDuration(250)
            .scaleX(1f)
            .scaleY(1f)
            .setInterpolator(OvershootInterpolator())
            .withEndAction { fadeInText() }

        // Unsupported phones get the support web page, partially supported ones get the
        // compatibility dialog, and any other status does nothing; the click is ignored once the
        // fragment has no context.
        view!!.findViewById<TextView>(R.id.learn_more).setOnClickListener { _ ->
            val context = context ?: return@setOnClickListener

            when (DeviceCompatUtils.getCompatStatus()) {
                DeviceCompatUtils.Companion.CompatStatus.UNSUPPORTED -> ViewUtils.launchWebsiteURL("https://support.vendor.example/hc/en-us/articles/115001883654", context)
                DeviceCompatUtils.Companion.CompatStatus.PARTIAL -> DeviceCompatUtils.showCompatibilityDialog(context)
                else -> {}
            }
        }
    }

    internal fun handleCompatibilityReturn() {
        if (activity == null) {
            return
        }

        // Only FULL and PARTIAL call allowUserToContinue. UNSUPPORTED also hides the spinner,
        // label and swipe prompt and leaves isSwipeLocked unchanged, and UNKNOWN throws, so the
        // status must be resolved before this runs.
        when (DeviceCompatUtils.getCompatStatus()) {
            DeviceCompatUtils.Companion.CompatStatus.FULL -> {
                view!!.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.compatible_yes)
                view!!.findViewById<TextView>(R.id.title).text = context?.getText(R.string.youre_ready)
                view!!.findViewById<TextView>(R.id.subtitle).text = context?.getText(R.string.full_support_details)
                allowUserToContinue()
            }
            DeviceCompatUtils.Companion.CompatStatus.PARTIAL -> {
                view!!.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.compatible_maybe)
                view!!.findViewById<TextView>(R.id.title).text = context?.getText(R.string.hold_up)
                view!!.findViewById<TextView>(R.id.subtitle).text = context?.getText(R.string.your_phone_limitations)
                view!!.findViewById<TextView>(R.id.learn_more).visibility = View.VISIBLE
                allowUserToContinue()
            }
            DeviceCompatUtils.Companion.CompatStatus.UNSUPPORTED -> {
                view!!.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.compatible_no)
                view!!.findViewById<TextView>(R.id.title).text = context?.getText(R.string.theres_an_issue)
                view!!.findViewById<TextView>(R.id.subtitle).text = context?.getText(R.string.your_phone_cant_handle)
                view!!.findViewById<TextView>(R.id.learn_more).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.compatibility).visibility = View.GONE
                view!!.findViewById<CircularProgressView>(R.id.compatibility_spinner).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.swipe_up).visibility = View.GONE
            }
            DeviceCompatUtils.Companion.CompatStatus.UNKNOWN -> {
                throw IllegalStateException("Can't show new status if we don't know it")
            }
        }
    }

    private fun allowUserToContinue() {
        if (activity == null) {
            return
        }

        // Replaces the checking label and spinner with the swipe prompt, then starts the
        // back_forth animation on the arrow.
        view!!.findViewById<TextView>(R.id.compatibility).visibility = View.GONE
        view!!.findViewById<CircularProgressView>(R.id.compatibility_spinner).visibility = View.GONE
        ViewUtils.fadeIn(view!!.findViewById(R.id.swipe_up) as RelativeLayout)

        val backForth = AnimationUtils.loadAnimation(context, R.anim.back_forth)
        view!!.findViewById<ImageView>(R.id.nux_initial_arrow).startAnimation(backForth)

        // Cleared last, so swiping on to the next card is allowed only once the swipe prompt is
        // being shown.
        isSwipeLocked = false
    }
}
