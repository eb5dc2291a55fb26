/*
 * Runs the onboarding card that asks the user to cable the camera to the phone, then shows either
 * a synced state or a firmware-upload state with a progress ring, then a completion state. The
 * presenter is injected in onCreate, this view registers with it in onCreateView and unregisters
 * in onDestroyView, and between those points the presenter drives the card through the
 * NuxConnectView callbacks. The synced and uploading states each run a three-step chain: the
 * camera icon drops, its end action drops the phone icon, and that end action fades the icons and
 * slides the progress area and texts into place. The inherited isSwipeLocked flag is set while
 * connecting or uploading and is cleared either on sync or after the completion fade-in.
 */
package com.obtenor.selene.ui.nux.connect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.selene.R
import com.obtenor.selene.RyloApplication
import com.obtenor.selene.ui.editor.CircularProgressView
import com.obtenor.selene.ui.modal.RyloDialog
import com.obtenor.selene.ui.nux.BaseNuxFragment
import com.obtenor.selene.ui.nux.NuxActivity
import com.obtenor.selene.ui.nux.connect.di.NuxConnectModule
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.FirmwareVersion
import com.obtenor.selene.util.RyloConstants
import com.obtenor.selene.util.ViewUtils
import javax.inject.Inject

/**
 * Passes its layout and the CONNECT card type to BaseNuxFragment, and implements NuxConnectView so
 * the presenter can switch the card between states.
 */
class NuxConnectFragment : BaseNuxFragment(R.layout.fragment_nux_connect, Analytics.NuxCardType.CONNECT), NuxConnectView {
    /**
     * Set only by the inject call in onCreate, so any use before onCreate throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var presenter: NuxConnectPresenter

    /**
     * Injection has to happen here, before onCreateView, because onCreateView already calls the
     * presenter; activity!! throws if the fragment is not attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // initialise injections
        (activity!!.application as RyloApplication).component
            .plus(NuxConnectModule())
            .inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Registers after the base has built the view; it is paired with onTryToRemoveView in
        // onDestroyView so that presenter callbacks only arrive while the view exists.
        presenter.onTryToAddView(this)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts the back_forth animation on the arrow hint as soon as the view hierarchy exists.
        val anim = AnimationUtils.loadAnimation(context, R.anim.back_forth)
        requireView().findViewById<ImageView>(R.id.nux_connect_arrow).startAnimation(anim)
    }

    override fun onDestroyView() {
        // Unregisters before the base tears down the view, so the presenter no longer has this
        // view when its widgets go away.
        presenter.onTryToRemoveView()
        super.onDestroyView()
    }

    /**
     * Gives the base fragment the root layout to attach its swipe handling to.
     */
    override fun getViewForSwipeListener(): View = requireView().findViewById<RelativeLayout>(R.id.root)

    /**
     * Locks swiping, fades out the bottom menu, and changes the status text in the fade's
     * completion callback; the context check skips the text update when the fragment has detached
     * by then.
     */
    override fun setDeviceConnected() {
        isSwipeLocked = true
        ViewUtils.fadeOut(requireView().findViewById<RelativeLayout>(R.id.nux_connect_bottom_menu)) {
            context?.let { ctx ->
                requireView().findViewById<TextView>(R.id.swipe_up_status).text = ctx.getText(R.string.swipe_up)
            }
        }
    }

    /**
     * Does nothing when detached; inside run, resources is the context's resources. It moves the
     * phone 50dp and the camera 60dp in opposite horizontal directions over 500ms.
     */
    override fun setConnectUiState() {
        context?.run {
            val resources = resources

            val animPhone = requireView().findViewById<ImageView>(R.id.phone_icon).animate()
            val animRylo = requireView().findViewById<ImageView>(R.id.rylo_camera_icon).animate()

            animPhone.apply {
                duration = 500L
                interpolator = AccelerateDecelerateInterpolator()
                translationX(Metrics.dpToPx(50f))
                start()
            }

            animRylo.apply {
                duration = 500L
                interpolator = AccelerateDecelerateInterpolator()
                translationX(Metrics.dpToPx(-60f))
                start()
            }

            // TextSwitcher.setText swaps the text using the switcher's own in and out animations.
            requireView().findViewById<TextSwitcher>(R.id.connect_title).setText(resources.getString(R.string.connect_rylo))
            requireView().findViewById<TextSwitcher>(R.id.connect_subtitle).setText(resources.getString(R.string.plug_in_sync_cable))

            // Stays locked until setSyncedUiState or the completion fade in
            // setUpdateCompletedUiState releases it.
            isSwipeLocked = true
        }
    }

    /**
     * No start() is called because a ViewPropertyAnimator starts by itself on the next frame.
     * Swiping unlocks at once, before the chained animations finish.
     */
    override fun setSyncedUiState() {
        if (activity == null) {
            return
        }

        val animRylo = requireView().findViewById<ImageView>(R.id.rylo_camera_icon).animate()

        animRylo.apply {
            duration = 500L
            interpolator = OvershootInterpolator()
            translationY(Metrics.dpToPx(20f))
            // Each step of the chain starts only when the previous one ends, so the phone drops
            // about 500ms after the camera.
            withEndAction {
                animatePhoneForSynced()
            }
        }
        isSwipeLocked = false
    }

    private fun animatePhoneForSynced() {
        // Each chained step checks again, because the fragment can detach while the previous
        // animation is running.
        if (activity == null) {
            return
        }

        val animPhone = requireView().findViewById<ImageView>(R.id.phone_icon).animate()

        animPhone.apply {
            duration = 500L
            interpolator = OvershootInterpolator()
            translationY(Metrics.dpToPx(20f))
            withEndAction {
                finishSyncedUIAnimations()
            }
        }
    }

    /**
     * Every animator here waits 500ms. The icons fade out by about 600ms, while the progress area
     * returns to unscaled, untranslated position and the texts slide up 60dp by about 750ms. The
     * checkmark fade-in starts at once, with no delay.
     */
    private fun finishSyncedUIAnimations() {
        if (activity == null) {
            return
        }

        val animRylo = requireView().findViewById<ImageView>(R.id.rylo_camera_icon).animate().apply {
            startDelay = 500L
            alpha(0f)
            duration = 100L
        }
        val animPhone = requireView().findViewById<ImageView>(R.id.phone_icon).animate().apply {
            startDelay = 500L
            alpha(0f)
            duration = 100L
        }
        val animCabling = requireView().findViewById<ImageView>(R.id.cabling_icon).animate().apply {
            startDelay = 500L
            alpha(0f)
            duration = 100L
        }

        val animProgress = requireView().findViewById<RelativeLayout>(R.id.nux_connect_progress).animate().apply {
            startDelay = 500L
            scaleX(1f)
            scaleY(1f)
            translationY(0f)
            duration = 250L
        }
        ViewUtils.fadeIn(requireView().findViewById<ImageView>(R.id.update_complete))

        requireView().findViewById<TextSwitcher>(R.id.connect_title).apply {
            animate().apply {
                startDelay = 500L
                translationY(Metrics.dpToPx(-60f))
                duration = 250L
                // Swaps the title text when the slide starts, after the 500ms delay. The outer
                // resources is qualified because inside apply an unqualified resources would be
                // the view's.
                withStartAction {
                    requireView().findViewById<TextSwitcher>(R.id.connect_title).setText(this@NuxConnectFragment.resources.getString(R.string.complete))
                }
            }
        }
        requireView().findViewById<TextSwitcher>(R.id.connect_subtitle).apply {
            animate().apply {
                startDelay = 500L
                translationY(Metrics.dpToPx(-60f))
                duration = 250L
                withStartAction {
                    requireView().findViewById<TextSwitcher>(R.id.connect_subtitle).setText(this@NuxConnectFragment.resources.getString(R.string.you_can_disconnect_rylo))
                    // The bottom menu appears together with the new subtitle. The swipe lock is
                    // not touched here because setSyncedUiState has already cleared it.
                    ViewUtils.fadeIn(requireView().findViewById<RelativeLayout>(R.id.nux_connect_bottom_menu))
                }
            }
        }
    }

    /**
     * Runs only while attached and uses the activity for the accent color. It styles the progress
     * ring with a 1.75dp stroke and no shadow, then starts the same camera-then-phone drop as the
     * synced path.
     */
    override fun setUploadingUiState() {
        activity?.let {
            requireView().findViewById<CircularProgressView>(R.id.update_progress).apply {
                progressColor = it.getColor(R.color.colorAccent)
                isShadowEnabled = false
                progressStrokeThickness = Metrics.dpToPx(1.75f)
            }

            val cameraAnim = requireView().findViewById<ImageView>(R.id.rylo_camera_icon).animate()
            cameraAnim.apply {
                duration = 500L
                interpolator = OvershootInterpolator()
                translationY(Metrics.dpToPx(20f))
                withEndAction {
                    animatePhoneForUploading()
                }
            }
            // Stays locked through the whole upload and is cleared only after
            // setUpdateCompletedUiState's menu fade-in.
            isSwipeLocked = true
        }
    }

    private fun animatePhoneForUploading() {
        if (activity == null) {
            return
        }

        val animPhone = requireView().findViewById<ImageView>(R.id.phone_icon).animate()

        animPhone.apply {
            duration = 500L
            interpolator = OvershootInterpolator()
            translationY(Metrics.dpToPx(20f))
            withEndAction {
                finishUploadingAnimation()
            }
        }
    }

    /**
     * Uses the same timings as finishSyncedUIAnimations, but fades in the progress ring instead of
     * the checkmark, shows updating texts, and leaves the bottom menu hidden.
     */
    private fun finishUploadingAnimation() {
        if (activity == null) {
            return
        }

        val animRylo = requireView().findViewById<ImageView>(R.id.rylo_camera_icon).animate().apply {
            startDelay = 500L
            alpha(0f)
            duration = 100L
        }
        val animPhone = requireView().findViewById<ImageView>(R.id.phone_icon).animate().apply {
            startDelay = 500L
            alpha(0f)
            duration = 100L
        }
        val animCabling = requireView().findViewById<ImageView>(R.id.cabling_icon).animate().apply {
            startDelay = 500L
            alpha(0f)
            duration = 100L
        }

        val animProgress = requireView().findViewById<RelativeLayout>(R.id.nux_connect_progress).animate().apply {
            startDelay = 500L
            scaleX(1f)
            scaleY(1f)
            translationY(0f)
            duration = 250L
        }
        ViewUtils.fadeIn(requireView().findViewById<CircularProgressView>(R.id.update_progress))

        requireView().findViewById<TextSwitcher>(R.id.connect_title).apply {
            animate().apply {
                startDelay = 500L
                translationY(Metrics.dpToPx(-60f))
                duration = 250L
                withStartAction {
                    requireView().findViewById<TextSwitcher>(R.id.connect_title).setText(this@NuxConnectFragment.resources.getString(R.string.rylo_is_updating))
                }
            }
        }

        requireView().findViewById<TextSwitcher>(R.id.connect_subtitle).apply {
            animate().apply {
                startDelay = 500L
                translationY(Metrics.dpToPx(-60f))
                duration = 250L
                withStartAction {
                    requireView().findViewById<TextSwitcher>(R.id.connect_subtitle).setText(this@NuxConnectFragment.resources.getString(R.string.keep_rylo_connected_updating))
                }
            }
        }
    }

    /**
     * requireView throws IllegalStateException when no view exists, so the presenter must only
     * call this while the view is registered.
     */
    override fun setUploadingProgress(progress: Int) {
        requireView().findViewById<CircularProgressView>(R.id.update_progress).setProgress(progress)
    }

    /**
     * Replaces the ring with the checkmark and sets the completion texts right away, but unlocks
     * swiping only after the bottom menu has fully faded in.
     */
    override fun setUpdateCompletedUiState() {
        ViewUtils.fadeOut(requireView().findViewById<CircularProgressView>(R.id.update_progress))
        ViewUtils.fadeIn(requireView().findViewById<ImageView>(R.id.update_complete))
        ViewUtils.fadeIn(requireView().findViewById<RelativeLayout>(R.id.nux_connect_bottom_menu)) {
            isSwipeLocked = false
        }
        requireView().findViewById<TextSwitcher>(R.id.connect_title).setText(resources.getString(R.string.complete))
        requireView().findViewById<TextSwitcher>(R.id.connect_subtitle).setText(resources.getString(R.string.you_can_disconnect_rylo))
    }

    /**
     * The context is the host activity. The card advances only when that host is a NuxActivity,
     * and the call does nothing when detached.
     */
    override fun fwUpdateFailedAdvanceToNextScreen() {
        context?.run {
            if (this is NuxActivity) {
                advanceToNextScreen()
            }
        }
    }

    /**
     * Shows a modal error with a red close button that just dismisses it. Nothing is shown when
     * the fragment has no context.
     */
    override fun showFirmwareErrorDialog() {
        context?.let {ctx->
            RyloDialog(ctx).apply {
                setHeaderIcon(R.drawable.icon_close_shadow, true)
                    .setTitle(R.string.unable_to_update)
                    .setSubtitle(R.string.rylo_software_not_updated_issue)
                    .setRedButton(R.string.close) { dismiss() }
                    .show()
            }
        }
    }

    /**
     * Saves the firmware version and camera serial number through context-based helpers, and skips
     * both when detached.
     */
    override fun storeLastKnownDeviceInfo(fwVersion: String, serialNumber: String) {
        context?.run {
            FirmwareVersion.storeLastKnownFirmwareVersion(this, fwVersion)
            RyloConstants.setCameraSerialNumber(this, serialNumber)
        }
    }

    /**
     * Lets the base handle the visibility change first, then notifies the presenter.
     */
    override fun onBecameVisibleToUser() {
        super.onBecameVisibleToUser()
        presenter.onBecameVisibleToUser()
    }
}
