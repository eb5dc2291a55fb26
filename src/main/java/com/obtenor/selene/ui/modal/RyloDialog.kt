/*
 * Builds and shows a styled modal dialog from one inflated template layout wrapped in a platform
 * AlertDialog. Each setter finds a template section by id (title, subtitle, footer, content,
 * header, three buttons), fills or empties it and toggles its visibility. Setters return the same
 * instance so calls can be chained before show(). The window is created unable to take focus, and
 * the show listener restores focus after optionally applying immersive mode. Companion functions
 * build progress indicators sized to the header slot for use with setHeaderView.
 */
package com.obtenor.selene.ui.modal

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextSwitcher
import android.widget.TextView

import com.obtenor.androidcommons.util.Metrics
import com.obtenor.selene.R
import com.obtenor.selene.ui.editor.CircularProgressView
import com.obtenor.selene.ui.view.MaxHeightFrameLayout
import com.obtenor.selene.util.ViewUtils

import kotlinx.android.extensions.LayoutContainer

/**
 * One AlertDialog and one template view live as long as this object, so setters called before or
 * after show() act on the same views.
 */
class RyloDialog(private val context: Context) : LayoutContainer {

    /**
     * Inflated with a null parent, so the root's layout_ attributes are not applied; the
     * AlertDialog takes the view through setView.
     */
    override val containerView: View =
            LayoutInflater.from(context).inflate(R.layout.rylo_dialog_template, null)

    /**
     * Created eagerly so init can set window flags and the show listener before any show() call.
     */
    private val dialog = AlertDialog.Builder(context).setView(containerView).create()
    /**
     * Init runs before the secondary constructor's body, but the show listener reads this field
     * only when the dialog appears, so the value set by the secondary constructor is the one used.
     */
    private var isImmersiveActivity = false

    init {
        setFlagsHelper(dialog)
        // A transparent window background leaves only what the template itself draws visible
        // around the content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    }

    constructor(context: Context, isImmersive: Boolean) : this(context) {
        isImmersiveActivity = isImmersive
    }

    /**
     * getText keeps any styling spans in the resource, which the CharSequence overload passes on
     * unchanged.
     */
    fun setTitle(@StringRes titleString: Int): RyloDialog {
        val title = context.getText(titleString)
        return setTitle(title)
    }

    fun setTitle(titleString: CharSequence): RyloDialog {
        containerView.findViewById<TextSwitcher>(R.id.title).setText(titleString)
        containerView.findViewById<TextSwitcher>(R.id.title).visibility = View.VISIBLE

        return this
    }

    /**
     * Precondition: if the view already has layout params, they must be FrameLayout.LayoutParams,
     * or the cast below throws ClassCastException.
     */
    fun setTitleRightView(view: View): RyloDialog {
        // Always vertically center titleRightView
        if (view.layoutParams == null) {
            view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        (view.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER_VERTICAL

        // Emptying the slot first makes repeated calls replace the right-hand view instead of
        // stacking views.
        containerView.findViewById<FrameLayout>(R.id.title_right_view).removeAllViews()
        containerView.findViewById<FrameLayout>(R.id.title_right_view).addView(view)
        containerView.findViewById<FrameLayout>(R.id.title_right_view).visibility = View.VISIBLE

        return this
    }

    fun setSubtitle(@StringRes subtitleString: Int): RyloDialog {
        val subtitle = context.getText(subtitleString)
        return setSubtitle(subtitle)
    }

    fun setSubtitle(subtitleString: CharSequence): RyloDialog {
        containerView.findViewById<TextSwitcher>(R.id.subtitle).setText(subtitleString)
        containerView.findViewById<TextSwitcher>(R.id.subtitle).visibility = View.VISIBLE

        // setFooter does not touch this shared container, so a footer appears on screen only once
        // the container is visible, whether from this call, removeFooterView or the layout itself.
        containerView.findViewById<RelativeLayout>(R.id.subtitle_footer_container).visibility = View.VISIBLE

        return this
    }

    fun setFooter(@StringRes footerString: Int): RyloDialog {
        containerView.findViewById<TextSwitcher>(R.id.footer).setText(context.getText(footerString))
        containerView.findViewById<TextSwitcher>(R.id.footer).visibility = View.VISIBLE

        return this
    }

    /**
     * GONE rather than INVISIBLE, so the footer takes no space, while the shared container stays
     * shown for the subtitle.
     */
    fun removeFooterView(): RyloDialog {
        containerView.findViewById<TextSwitcher>(R.id.footer).setText("")
        containerView.findViewById<TextSwitcher>(R.id.footer).visibility = View.GONE

        containerView.findViewById<RelativeLayout>(R.id.subtitle_footer_container).visibility = View.VISIBLE

        return this
    }

    fun setContent(view: View): RyloDialog {
        return setContent(view, false)
    }

    /**
     * Replaces any previous content view; the content container is revealed only once content has
     * been set.
     */
    fun setContent(view: View, contentScrolls: Boolean): RyloDialog {

        containerView.findViewById<FrameLayout>(R.id.content).removeAllViews()
        containerView.findViewById<FrameLayout>(R.id.content).addView(view)

        containerView.findViewById<MaxHeightFrameLayout>(R.id.content_container).visibility = View.VISIBLE

        // if this is a scrolling dialog, consume all touch events on the ScrollView
        if (contentScrolls) {
            // A listener returning true means the ScrollView's own touch handling never runs, so
            // finger drags do not scroll it. Passing false leaves any listener set by an earlier
            // call in place.
            containerView.findViewById<ScrollView>(R.id.content_scrollview).setOnTouchListener { v, event -> true }
        }

        return this
    }

    /**
     * Empties the header slot but leaves its visibility as it was.
     */
    fun removeHeaderView(): RyloDialog {
        containerView.findViewById<FrameLayout>(R.id.header_bar).removeAllViews()

        return this
    }

    fun setHeaderView(view: View): RyloDialog {
        containerView.findViewById<FrameLayout>(R.id.header_bar).removeAllViews()

        val headerViewSize =
                context.resources.getDimensionPixelSize(R.dimen.dialog_template_header_view_height)
        // Any layout params the caller set are replaced by a square of the header dimension; for
        // example, a 48 px dimension gives a 48x48 header view.
        view.layoutParams = FrameLayout.LayoutParams(headerViewSize, headerViewSize)

        containerView.findViewById<FrameLayout>(R.id.header_bar).addView(view)

        containerView.findViewById<FrameLayout>(R.id.header_bar).visibility = View.VISIBLE

        return this
    }

    fun setHeaderIcon(@DrawableRes imageResource: Int, makeRyloRed: Boolean): RyloDialog {
        val imageView = ImageView(context)
        imageView.setImageResource(imageResource)
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE

        // The tint is applied as a color filter over the drawable, recoloring its pixels with the
        // accent color.
        if (makeRyloRed) imageView.setColorFilter(context.getColor(R.color.colorAccent))

        return setHeaderView(imageView)
    }

    private fun setHeaderViewLandscapeIcon(view: View): RyloDialog {
        containerView.findViewById<FrameLayout>(R.id.header_bar).removeAllViews()

        val headerViewSize =
                context.resources.getDimensionPixelSize(R.dimen.dialog_template_header_view_height)
        // Twice as wide as it is tall; for example, a 48 px dimension gives a 96x48 slot for a
        // wide icon.
        view.layoutParams = FrameLayout.LayoutParams(headerViewSize * 2, headerViewSize)

        containerView.findViewById<FrameLayout>(R.id.header_bar).addView(view)

        containerView.findViewById<FrameLayout>(R.id.header_bar).visibility = View.VISIBLE

        return this
    }

    fun setHeaderIconLandscape(@DrawableRes imageResource: Int, makeRyloRed: Boolean): RyloDialog {
        val imageView = ImageView(context)
        imageView.setImageResource(imageResource)
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE

        if (makeRyloRed) imageView.setColorFilter(context.getColor(R.color.colorAccent))

        return setHeaderViewLandscapeIcon(imageView)
    }

    /**
     * The black button uses the left_button view, the red button uses right_button, and the left
     * red button uses left_red_button.
     */
    fun setBlackButton(@StringRes text: Int, listener: () -> Unit): RyloDialog {
        val title = context.getText(text)
        val button = containerView.findViewById<TextView>(R.id.left_button)
        return setButtonHelper(title, listener, button)
    }

    /**
     * A null listener sends setButtonHelper down its hide path; the empty text is not used there.
     */
    fun clearBlackButton(): RyloDialog {
        val button = containerView.findViewById<TextView>(R.id.left_button)
        return setButtonHelper("", null, button)
    }

    fun setRedButton(@StringRes text: Int, listener: () -> Unit): RyloDialog {
        val title = context.getText(text)
        val button = containerView.findViewById<TextView>(R.id.right_button)
        return setButtonHelper(title, listener, button)
    }

    fun clearRedButton(): RyloDialog {
        val button = containerView.findViewById<TextView>(R.id.right_button)
        return setButtonHelper("", null, button)
    }

    fun setLeftRedButton(@StringRes text: Int, listener: () -> Unit): RyloDialog {
        val title = context.getText(text)
        val button = containerView.findViewById<TextView>(R.id.left_red_button)
        return setButtonHelper(title, listener, button)
    }

    fun clearLeftRedButton(): RyloDialog {
        val button = containerView.findViewById<TextView>(R.id.left_red_button)
        return setButtonHelper("", null, button)
    }

    /**
     * Returns Unit, so it cannot be chained. A disabled TextView does not run its click listener.
     */
    fun enableRedButton() {
        containerView.findViewById<TextView>(R.id.right_button).isEnabled = true
        containerView.findViewById<TextView>(R.id.right_button).setTextColor(context.getColor(R.color.colorAccent))
    }

    fun disableRedButton() {
        containerView.findViewById<TextView>(R.id.right_button).isEnabled = false
        containerView.findViewById<TextView>(R.id.right_button).setTextColor(context.getColor(R.color.colorDisabled))
    }

    /**
     * Whether the button is shown depends only on whether the listener is null; with a null
     * listener the text argument is ignored.
     */
    private fun setButtonHelper(text: CharSequence, listener: (() -> Unit)?, button: TextView): RyloDialog {
        if (listener == null) {
            button.text = ""
            button.visibility = View.GONE

            // if left-red, black and right red are gone, remove button_group
            if (containerView.findViewById<TextView>(R.id.left_red_button).visibility == View.GONE &&
                    containerView.findViewById<TextView>(R.id.left_button).visibility == View.GONE &&
                    containerView.findViewById<TextView>(R.id.right_button).visibility == View.GONE) {
                containerView.findViewById<RelativeLayout>(R.id.button_group).visibility = View.GONE
            }
        } else {
            button.text = text
            button.visibility = View.VISIBLE

            // Showing any single button always reveals the group, even if an earlier clear call
            // hid it.
            containerView.findViewById<RelativeLayout>(R.id.button_group).visibility = View.VISIBLE
        }

        // Set in both branches; with a null listener the click does nothing.
        button.setOnClickListener { listener?.invoke() }

        return this
    }

    fun setOnDismissListener(dismissListener: () -> Unit): RyloDialog {
        // Cancelling by back press or outside touch goes through the cancel listener, and
        // dismiss() goes through the dismiss listener, so one callback covers both paths.
        dialog.setOnDismissListener { dismissListener() }
        dialog.setOnCancelListener { dismissListener() }
        return this
    }

    fun isShowing(): Boolean {

        return dialog.isShowing
    }

    fun show(): RyloDialog {

        (context as? Activity)?.let {
            // Showing a dialog for a finishing or destroyed Activity would fail on its dead
            // window, so the call silently returns instead. Contexts that are not Activities are
            // not checked.
            if (it.isFinishing || it.isDestroyed) return this
        }

        dialog.show()
        return this
    }

    fun dismiss() {

        dialog.dismiss()
    }

    fun setCancellable(cancellable: Boolean): RyloDialog {
        dialog.setCancelable(cancellable)
        return this
    }

    /**
     * Repeats the immersive call the show listener makes; it does nothing before show() or for a
     * dialog not built as immersive.
     */
    fun forceImmersiveMode() {
        if (isShowing() && isImmersiveActivity) {
            ViewUtils.setImmersiveMode(dialog.window)
        }
    }

    private fun setFlagsHelper(dialog: AlertDialog) {
        // Set the dialog to not focusable
        dialog.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )

        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

        dialog.setOnShowListener {
            // Immersive mode is applied while the window is still not focusable, before the flags
            // are cleared.
            if (isImmersiveActivity) ViewUtils.setImmersiveMode(dialog.window)

            // After dialog is shown, clear the focus flags again
            dialog.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }
    }

    companion object {

        /**
         * Returns a {@link CircularProgressView} with correct settings to be used as the top header view
         * when using {@link com.obtenor.selene.ui.modal.RyloDialog} to show a progress bar
         */
        fun getCircularProgressViewForHeader(context: Context): CircularProgressView {
            // Returns a determinate progress view; the caller sets its progress, and it is sized
            // to fit setHeaderView's square slot.
            val progressView = CircularProgressView(context)
            progressView.setShadowEnabled(false)
            val headerViewSize =
                    context.resources.getDimensionPixelSize(R.dimen.dialog_template_header_view_height)
            progressView.layoutParams = FrameLayout.LayoutParams(headerViewSize, headerViewSize)

            progressView.setShadowEnabled(false)
            // Stroke thickness is given as Metrics.dpToPx(1.75f).
            progressView.setProgressStrokeThickness(Metrics.dpToPx(1.75f))
            progressView.setProgressColor(context.getColor(R.color.colorAccent))

            return progressView
        }

        /**
         * Returns a {@link com.github.rahatarmanahmed.cpv.CircularProgressView} with correct settings to be used as the top
         * header view when using {@link com.obtenor.selene.ui.modal.RyloDialog} to show a progress bar
         */
        fun getIndeterminateCircularProgressViewForHeader(context: Context): com.github.rahatarmanahmed.cpv.CircularProgressView {
            // Fully qualified because the simple name CircularProgressView already refers to the
            // imported editor view.
            val progressView = com.github.rahatarmanahmed.cpv.CircularProgressView(context)
            val headerViewSize =
                    context.resources.getDimensionPixelSize(R.dimen.dialog_template_header_view_height)
            progressView.layoutParams = FrameLayout.LayoutParams(headerViewSize, headerViewSize)

            progressView.setColor(context.getColor(R.color.colorAccent))
            progressView.setThickness(Metrics.dpToPxRounded(1f))
            progressView.setIndeterminate(true)
            // The animation starts here, so the view spins as soon as it is attached, with no
            // further call needed.
            progressView.startAnimation()

            return progressView
        }
    }
}
