/*
 * Gathers helpers that the app's screens share: starting activities and system screens, building
 * the export-progress text and the share or open intents for exported media, and animating views
 * in and out. Most animation helpers first check the view's current visibility, alpha or
 * translation and return early if the view is already in the target state. If not, they set a
 * start state and run either a ViewPropertyAnimator or a legacy Animation. Show helpers set
 * VISIBLE before the animation starts so it can be seen, while hide helpers apply GONE or
 * INVISIBLE only in an end callback. The only shared state is the logger and the constants.
 */
package com.obtenor.selene.util

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.annotation.StringRes
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.Transformation
import android.widget.TextView

import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.R
import com.obtenor.selene.core.Vector2D
import com.obtenor.selene.model.Asset.MediaType
import com.obtenor.selene.service.MediaExportService
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.ui.editor.BaseEditorActivity
import com.obtenor.selene.ui.editor.photo.PhotoEditorActivity
import com.obtenor.selene.ui.editor.video.VideoEditorActivity
import com.obtenor.selene.ui.editor.video.VideoExportDialog

import java.io.File
import java.io.Serializable

object ViewUtils {

    /**
     * Used only by startActivity, to report a missing origin activity.
     */
    private val logger = Logger(ViewUtils::class.java)

    /**
     * 150 ms. This is the duration of most fades, slides and rotations below, and the default
     * duration parameter of the translate helpers.
     */
    val DefaultAnimationTime = Time.initWithMillis(150)

    const val RYLO_APPS_URL = "https://www.vendor.example/apps"
    const val FIRMWARE_CHANGELOG_URL = "https://www.vendor.example/cdn/firmwarenews/android/index.html"
    const val SUPPORTED_SD_CARDS_URL = "https://support.vendor.example/hc/en-us/articles/115000883733"
    const val DEVICE_COMPAT_URL = "https://support.vendor.example/hc/en-us/articles/115001883654"
    /**
     * Duration in milliseconds for fadeInSlow, four times DefaultAnimationTime.
     */
    const val SLOW_FADE_MILLIS = 600L

    /**
     * JvmOverloads lets Java callers leave out extras. A null fromActivity logs an error and
     * starts nothing rather than throwing. A null extras leaves the intent without extras.
     */
    @JvmOverloads
    fun startActivity(fromActivity: BaseActivity?, toActivity: Class<out BaseActivity>, extras: Bundle? = null) {
        if (fromActivity != null) {
            val intent = Intent(fromActivity, toActivity)
            if (extras != null) {
                intent.putExtras(extras)
            }
            fromActivity.startActivity(intent)
        } else {
            logger.e("could not start ${toActivity.name}, origin activity is null")
        }
    }

    /**
     * Chooses the chooser title from the media type and the 360 flag: VIDEO gives the 360 or HD
     * video string, and PHOTO gives the 360 or cropped photo string.
     */
    private fun getShareSheetTitle(context: Context, mimeType: BaseEditorActivity.MediaMimeType, is360: Boolean): String = when (mimeType) {
        BaseEditorActivity.MediaMimeType.VIDEO -> {
            if (is360) {
                context.getString(R.string.share_360_video)
            } else context.getString(R.string.share_hd_video)
        }
        BaseEditorActivity.MediaMimeType.PHOTO -> {
            if (is360) {
                context.getString(R.string.share_360_photo)
            } else context.getString(R.string.share_cropped_photo)
        }
    }

    /**
     * Dispatches on the media type. hasAudio and outroOptions only matter for videos and are
     * ignored for photos.
     */
    fun getExportingMediaMessage(context: Context, is360: Boolean, hasAudio: Boolean, mediaType : MediaType, outroOptions: VideoExportDialog.OutroOptions):String = when (mediaType) {
        MediaType.PHOTO -> getExportingPhotoMessage(context,is360)
        MediaType.VIDEO -> getExportingVideoMessage(context, is360, hasAudio, outroOptions)
    }

    private fun getExportingPhotoMessage(context:Context, is360: Boolean): String = if (is360) {
        context.resources.getString(R.string.three_sixty_photo)
    } else {
        context.resources.getString(R.string.cropped_photo)
    }

    /**
     * Builds up to two lines. For example, a 360 clip with audio and a DARK outro gives the
     * three_sixty_video text, a space, the with_audio text, a newline, then the and_dark_ending
     * text.
     */
    private fun getExportingVideoMessage(context: Context, is360: Boolean, hasAudio: Boolean, outroOptions: VideoExportDialog.OutroOptions) : String {
        val message = StringBuilder()
        if (is360) {
            message.append(context.resources.getString(R.string.three_sixty_video))
        } else {
            message.append(context.resources.getString(R.string.hd_video))
        }

        if (hasAudio) {
            message.append(" ").append(context.resources.getString(R.string.with_audio))
        } else {
            message.append(" ").append(context.resources.getString(R.string.with_no_audio))
        }

        // Only DARK and LIGHT add the second line. Any other outro option leaves the single line
        // of type and audio text.
        if (outroOptions == VideoExportDialog.OutroOptions.DARK) {
            message.append('\n').append(context.resources.getString(R.string.and_dark_ending))
        } else if (outroOptions == VideoExportDialog.OutroOptions.LIGHT) {
            message.append('\n').append(context.resources.getString(R.string.and_light_ending))
        }

        return message.toString()
    }


    fun getOpenFileIntent(context: Context, mimeType: BaseEditorActivity.MediaMimeType, filePath: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        // Without this read grant, the viewing app could not open the content URI handed to it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // getUriForFile builds a content URI under the authority named by the
        // file_provider_authority resource. It throws IllegalArgumentException if the path lies
        // outside the provider's configured roots. The MIME type comes from mimeType.value.
        intent.setDataAndType(FileProvider.getUriForFile(context,  context.getString(R.string.file_provider_authority), File(filePath)), mimeType.value)
        return intent
    }

    fun getShareSheetIntent(context: Context, mimeType: BaseEditorActivity.MediaMimeType, sharedFilePath: String, is360: Boolean): Intent {

        val intent = Intent(Intent.ACTION_SEND)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The file travels as EXTRA_STREAM, the extra that send targets read for attached content,
        // and it uses the same provider URI as getOpenFileIntent.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,  context.getString(R.string.file_provider_authority), File(sharedFilePath)))
        intent.type = mimeType.value

        // Show the Android chooser title
        return Intent.createChooser(intent, getShareSheetTitle(context, mimeType, is360))
    }

    /**
     * VIDEO opens the video editor, and every other media type opens the photo editor. The uuid
     * goes under MEDIA_UUID, and the optional resume data goes under EXPORT_STATUS as a
     * Serializable extra. The receiving activity has to read the same keys.
     */
    fun getEditorIntent(context: Context, uuid: String, mediaType: MediaType, resumeExportData: ResumeExportData? = null): Intent {
        val intent = if (mediaType == MediaType.VIDEO) {
             Intent(context, VideoEditorActivity::class.java)
        } else {
            Intent(context, PhotoEditorActivity::class.java)
        }
        intent.putExtra("MEDIA_UUID", uuid)
        if (resumeExportData != null) {
            intent.putExtra("EXPORT_STATUS",resumeExportData)
        }
        return intent
    }

    fun launchApplicationSettings(context: Context) {
        val intent =  Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // A package URI built from this app's own package name makes the details screen show this
        // app.
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        context.startActivity(intent)
    }

    fun launchPlayStoreForReview(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.obtenor.selene")
        // Setting the package limits resolution to that one store app rather than letting any
        // handler of the https link answer.
        intent.setPackage("com.android.vending")
        context.startActivity(intent)
    }

    /**
     * Starts ACTION_VIEW on the parsed URL, so whichever app handles that scheme opens it.
     */
    fun launchWebsiteURL(url: String, context: Context): Unit {
        return context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }


    /**
     * title and subtitle are string resource ids, resolved with getString.
     */
    fun getUnsupSDDialogTemplate(context: Context, title : Int, subtitle : Int):View {
        // Inflated with a null parent, so the view comes back detached and the caller attaches it.
        val unsupTemplate = LayoutInflater.from(context).inflate(R.layout.unsup_sd_template, null)
        val titleView =  unsupTemplate.findViewById<TextView>(R.id.title)
        titleView.text = context.getString(title)
        val subtitleView =  unsupTemplate.findViewById<TextView>(R.id.subtitle)
        subtitleView.text = context.getString(subtitle)
        // One button opens the supported SD card page in a viewer. The other starts a support
        // request through ZendeskUtils.
        unsupTemplate.findViewById<View>(R.id.supported_sdcards).setOnClickListener{
            launchWebsiteURL(ViewUtils.SUPPORTED_SD_CARDS_URL, context)
        }
        unsupTemplate.findViewById<View>(R.id.contact_support).setOnClickListener{
            ZendeskUtils.requestSupport(context)
        }
        return unsupTemplate
    }

    fun sendPrePopulatedEmailToRyloSupport(context: Context, @StringRes subject: Int, body: String) {
        // Uri.encode percent-escapes the subject text and the body, so spaces, ampersands and
        // question marks stay inside their own query parameters.
        val ryloEmail = Uri.parse(
            "mailto:help@vendor.example" +
            "?subject=" + Uri.encode(context.getString(subject)) +
            "&body=" + Uri.encode(body))

        // ACTION_SENDTO with a mailto URI limits the handlers to apps that send email.
        context.startActivity(Intent(Intent.ACTION_SENDTO, ryloEmail))
    }

    fun popUp(view: View, endAction: (() -> Unit)? = null) {
        // If the view is already visible, nothing animates and endAction runs immediately and
        // synchronously.
        if (view.visibility == View.VISIBLE) {
            endAction?.invoke()
        } else {
            // The start state is reset on every call, so a view that implode left at alpha 0 and
            // half scale grows back to full size correctly.
            view.alpha = 0f
            view.scaleX = 0.5f
            view.scaleY = 0.5f
            val animator = view.animate()
            animator.alpha(1f).scaleX(1f).scaleY(1f)
            animator.duration = 100
            // The end callback requests a layout pass and then runs the caller's endAction.
            animator.withEndAction {
                view.requestLayout()
                endAction?.invoke()
            }
            // The view is made visible before start; otherwise the fade and scale would run on a
            // hidden view.
            view.visibility = View.VISIBLE
            animator.start()
        }
    }

    fun implode(view: View) = implode(view, null)
    /**
     * implode ends GONE and implodeInvisible ends INVISIBLE. All four overloads funnel into
     * implodeHelper with the target visibility.
     */
    fun implode(view: View, endAction: (() -> Unit)?) = implodeHelper(view, View.GONE, endAction)
    fun implodeInvisible(view: View) = implodeInvisible(view, null)
    fun implodeInvisible(view: View, endAction: (() -> Unit)?) = implodeHelper(view, View.INVISIBLE, endAction)

    /**
     * Returns without calling endAction when the view already has the target visibility, unlike
     * popUp. An INVISIBLE view passed to implode still animates toward GONE. Afterwards alpha
     * stays 0 and scale stays 0.5; only visibility changes.
     */
    private fun implodeHelper(view: View, visibility: Int, endAction: (() -> Unit)?) {
        if (view.visibility == visibility) {
            return
        } else {
            val animator = view.animate()
            animator.alpha(0f).scaleX(0.5f).scaleY(0.5f)
            animator.duration = 100
            animator.withEndAction {
                view.visibility = visibility
                endAction?.invoke()
                view.requestLayout()
            }
            animator.start()
        }
    }

    /**
     * Grows from half scale to double size in 750 ms. The overshoot interpolator runs past scale 2
     * and settles back to it. The view keeps scale 2 afterwards, and there is no end callback.
     */
    fun popUpGrowOvershoot(view: View) {
        if (view.visibility == View.VISIBLE) {
            return
        } else {
            view.alpha = 0f
            view.scaleX = 0.5f
            view.scaleY = 0.5f
            val animator = view.animate()
            animator.alpha(1f).scaleX(2f).scaleY(2f)
            animator.duration = 750
            animator.interpolator = OvershootInterpolator()
            view.visibility = View.VISIBLE
            animator.start()
        }
    }

    /**
     * Slow version of implode: 750 ms and no callback. It returns early only for GONE, so an
     * INVISIBLE view still animates.
     */
    fun implodeSlow(view: View) {
        if (view.visibility == View.GONE) {
            return
        } else {
            val animator = view.animate()
            animator.alpha(0f).scaleX(0.5f).scaleY(0.5f)
            animator.duration = 750
            animator.withEndAction {
                view.visibility = View.GONE
            }
            animator.start()
        }
    }

    fun fadeIn(view: View, completion: (() -> Unit)? = null) {
        fadeInHelper(view, completion, DefaultAnimationTime.millis())
    }

    fun fadeInSlow(view: View, completion: (() -> Unit)? = null) = fadeInHelper(view, completion, SLOW_FADE_MILLIS)

    /**
     * If the view is already visible, completion runs immediately. Otherwise alpha is forced to 0
     * first, so a half-transparent hidden view still fades from fully transparent. The end action
     * is attached only when a completion is given.
     */
    private fun fadeInHelper(view: View, completion: (() -> Unit)?, duration : Long) {
        if (view.visibility == View.VISIBLE) {
            completion?.invoke()
            return
        }
        view.alpha = 0f
        val animator = view.animate()
        animator.alpha(1f)
        animator.duration = duration
        if (completion != null) {
            animator.withEndAction { completion() }
        }
        view.visibility = View.VISIBLE
        animator.start()
    }

    fun fadeOutToInvisible(view: View, completion: (() -> Unit)? = null) {
        if (view.visibility == View.INVISIBLE) {
            completion?.invoke()
            return
        }

        // Captured so alpha can be put back once the view is hidden. A later plain visibility
        // change then shows the view at its former opacity rather than fully transparent.
        val originalAlpha = view.alpha
        val animator = view.animate()
        animator.alpha(0f)
        animator.duration = DefaultAnimationTime.millis()
        animator.withEndAction {
            view.visibility = View.INVISIBLE
            view.alpha = originalAlpha
            completion?.invoke()
        }
        animator.start()
    }

    /**
     * Same flow as fadeOutToInvisible, but the view ends GONE and so also stops taking layout
     * space.
     */
    fun fadeOut(view: View, completion: (() -> Unit)? = null) {
        if (view.visibility == View.GONE) {
            completion?.invoke()
            return
        }

        val originalAlpha = view.alpha
        val animator = view.animate()
        animator.alpha(0f)
        animator.duration = DefaultAnimationTime.millis()
        animator.withEndAction {
            view.visibility = View.GONE
            view.alpha = originalAlpha
            completion?.invoke()
        }
        animator.start()
    }

    /**
     * Animates only alpha and never touches visibility, so it has no visible effect on a hidden
     * view. The exact float check skips views that are already fully opaque.
     */
    fun fadeInFromTransparent(view: View) {
        if (view.alpha == 1f) {
            return
        }
        val animator = view.animate()
        animator.alpha(1f)
        animator.duration = DefaultAnimationTime.millis()
        animator.start()
    }

    /**
     * Mirror of fadeInFromTransparent: the view keeps its visibility and layout space and only
     * becomes transparent.
     */
    fun fadeOutTransparent(view: View) {
        if ( view.alpha == 0f) {
            return
        }
        val animator = view.animate()
        animator.alpha(0f)
        animator.duration = DefaultAnimationTime.millis()
        animator.start()
    }

    /**
     * Runs on every call, with no state check: the view is forced visible at full alpha, fades to
     * 0 over 1000 ms, then becomes GONE with alpha left at 0.
     */
    fun flash(view: View) {
        view.clearAnimation()
        view.alpha = 1f
        view.visibility = View.VISIBLE
        val animator = view.animate()
        animator.alpha(0f)
        animator.duration = 1000
        animator.withEndAction {
            view.visibility = View.GONE
        }
        animator.start()
    }

    fun translateUpAndHide(view: View, duration: Time = DefaultAnimationTime, completion: (() -> Unit)? = null) {
        // The target is minus the view's height, so the view moves up by exactly its own height
        // before hiding.
        translateYAndHide(-view.height.toFloat(), view, duration, completion)
    }

    fun translateDownAndHide(view: View, duration: Time = DefaultAnimationTime, completion: (() -> Unit)? = null) {
        val roundedCornerPadding = Metrics.dpToPx(10f)
        // Moves the view's top to below the display bottom plus a 10 dp margin converted to
        // pixels. For example, a display height of 2000, top 1500, height 400 and a 30 px margin
        // give 500 + 400 + 30 = 930.
        val translationYValue = (Metrics.getDisplayHeight() - view.top) + view.height + roundedCornerPadding
        translateYAndHide(translationYValue, view, duration, completion)
    }

    private fun translateYAndHide(translationY: Float, view: View, duration: Time, completion: (() -> Unit)?) {
        // This exact match with the target is how a repeated call is detected. The completion
        // still runs in that case.
        if (view.translationY == translationY) {
            completion?.invoke()
            return
        }

        // translationY grows linearly from 0 to the target as interpolatedTime goes from 0 to 1,
        // so the slide always starts at offset 0 even if the view was already shifted.
        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                super.applyTransformation(interpolatedTime, t)
                view.translationY = interpolatedTime * translationY
            }
        }
        animation.duration = duration.millis()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            // The view is hidden and translationY stays at the target, which is the value the
            // early return compares against.
            override fun onAnimationEnd(animation: Animation?) {
                view.visibility = View.GONE
                completion?.invoke()
            }
        })
        view.startAnimation(animation)
    }

    fun translateRightAndHide(view: View) {
        val translationValue = view.width.toFloat()
        translateToXAndHide(translationValue, view)
    }

    fun translateLeftAndHide(view: View) {
        val translationValue = -view.width.toFloat()
        translateToXAndHide(translationValue, view)
    }

    /**
     * Returns if the view is already GONE. The target is an absolute translationX: a 300 px wide
     * view ends at 300 going right or at −300 going left, and it stays there after hiding.
     */
    private fun translateToXAndHide(translationX: Float, view: View) {
        if (view.visibility == View.GONE) {
            return
        }
        view.clearAnimation()
        val animator = view.animate()
        animator.translationX(translationX)
        animator.duration = DefaultAnimationTime.millis()
        animator.withEndAction {
            view.visibility = View.GONE
        }
        animator.start()
    }

    fun translateDownAndShow(view: View) {
        // Skips only when the view is both visible and at rest. Otherwise it is placed one height
        // above its position and slides down to 0, with alpha forced to 1 in case a fade left it
        // transparent.
        if (view.visibility == View.VISIBLE && view.translationY == 0f) {
            return
        }
        view.clearAnimation()
        view.translationY = -view.height.toFloat()
        view.alpha = 1f
        val animator = view.animate()
        animator.translationY(0f)
        animator.duration = DefaultAnimationTime.millis()
        view.visibility = View.VISIBLE
        animator.start()
    }

    fun translateUpAndShowAsOnlyAnimation(view: View, duration: Time = ViewUtils.DefaultAnimationTime) {
        if (view.visibility == View.VISIBLE) {
            return
        }

        view.clearAnimation()
        view.visibility = View.VISIBLE

        // Offset is (1 − interpolatedTime) × height, so the view rises from one height below into
        // place. A 200 px view sits at 150 when interpolatedTime is 0.25.
        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                super.applyTransformation(interpolatedTime, t)
                val translationY = (1.0 - interpolatedTime) * view.height
                view.translationY = translationY.toFloat()
                // Assigning the same layout params back makes the view request a layout pass on
                // each frame.
                view.layoutParams = view.layoutParams
            }
        }

        animation.setDuration(duration.millis())
        view.startAnimation(animation)
    }
    
    /**
     * Same frame maths as translateUpAndShowAsOnlyAnimation, but it also runs for a visible view
     * that is still offset. It attaches the animation with setAnimation rather than
     * startAnimation.
     */
    fun translateUpAndShow(view: View, duration: Time = DefaultAnimationTime) {
        if (view.translationY == 0f && view.visibility == View.VISIBLE) {
            return
        }
        view.clearAnimation()
        view.visibility = View.VISIBLE

        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                super.applyTransformation(interpolatedTime, t)
                val translationY = (1.0 - interpolatedTime) * view.height
                view.translationY = translationY.toFloat()
                view.layoutParams = view.layoutParams
            }
        }

        animation.setDuration(duration.millis())
        view.setAnimation(animation)
    }

    fun rotateCounterClockwiseAndShow(view: View) {
        if (view.visibility == View.VISIBLE) {
            return
        }
        view.visibility = View.VISIBLE

        // true makes the two children share the set's decelerate interpolator.
        val animationSet = AnimationSet(true)
        animationSet.interpolator = DecelerateInterpolator()
        // The pivot is the left edge (0 of its own width) at half its own height, so the view
        // swings about its left-middle point from 90 degrees to upright while fading in.
        val rotate = RotateAnimation(90f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.0f, RotateAnimation.RELATIVE_TO_SELF,  0.5f)
        rotate.duration = DefaultAnimationTime.millis()
        val alpha = AlphaAnimation(0f, 1f)
        alpha.duration = DefaultAnimationTime.millis()
        animationSet.addAnimation(rotate)
        animationSet.addAnimation(alpha)
        view.startAnimation(animationSet)
    }

    fun rotateClockwiseAndHide(view: View) {
        if (view.visibility == View.GONE) {
            return
        }

        val animationSet = AnimationSet(true)
        animationSet.interpolator = DecelerateInterpolator()
        // Reverse of rotateCounterClockwiseAndShow: same pivot, 0 to 90 degrees, fading out.
        val rotate = RotateAnimation(0f, 90f, RotateAnimation.RELATIVE_TO_SELF, 0.0f, RotateAnimation.RELATIVE_TO_SELF,  0.5f)
        rotate.duration = DefaultAnimationTime.millis()
        val alpha = AlphaAnimation(1f, 0f)
        alpha.duration = DefaultAnimationTime.millis()

        // The listener sits on the alpha child. Both children have the same duration, so GONE is
        // applied as the whole set finishes.
        alpha.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                view.visibility = View.GONE
            }
            override fun onAnimationStart(animation: Animation?) {}
        })
        animationSet.addAnimation(rotate)
        animationSet.addAnimation(alpha)
        view.startAnimation(animationSet)
    }

    fun rotateViewForever(view: View, context: Context) {
        // One full turn about the centre every 3000 ms, restarting forever at constant speed. It
        // stops only when the view's animation is cleared or replaced. context is used only to
        // load the platform linear interpolator.
        val rotate = RotateAnimation(0f, 360f,  RotateAnimation.RELATIVE_TO_SELF,  0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        rotate.duration = 3000
        rotate.repeatCount = RotateAnimation.INFINITE
        rotate.repeatMode = RotateAnimation.RESTART
        rotate.setInterpolator(context, android.R.anim.linear_interpolator)
        view.startAnimation(rotate)
    }

    fun setImmersiveMode(window: Window?) {
        // A null window leaves the UI flags unchanged. STICKY lets bars that the user swipes in
        // hide again on their own.
        val view = window?.decorView ?: return
        view.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide navigation bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // Hide status bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Alpha on the 0–255 integer scale. ALPHA_DISABLED_FRACTION divides it by 256 for the 0–1 View
     * alpha scale, which gives 0.5.
     */
    const val ALPHA_DISABLED = 128
    const val ALPHA_DISABLED_FRACTION = ALPHA_DISABLED / 256f

    /**
     * Scales to the target aspect ratio, filling the limiting side. For a 1920×1080 rect, ratio
     * 2.0 is wider, so it keeps x 1920 and gives y 960. Ratio 1.0 is narrower, so it keeps y 1080
     * and gives x 1080.
     */
    fun getLargestDimenThatWillFitInRectWithAspectRatio(rect: Vector2D, aspectRatio: Double): Vector2D {
        val rectAspectRatio = rect.x() / rect.y()
        // Exact double equality. Near-equal ratios fall through to a branch, which gives the same
        // size apart from rounding.
        if (aspectRatio == rectAspectRatio) {
            return rect
        }
        val dimens: Vector2D
        if (aspectRatio > rectAspectRatio) {
            val newX = rect.x()
            val newY = newX / aspectRatio
            dimens = Vector2D(newX, newY)
        } else {
            val newY = rect.y()
            val newX = newY * aspectRatio
            dimens = Vector2D(newX, newY)
        }
        return dimens
    }

    /**
     * Setting x and y positions the view through its translation relative to its layout position.
     * Width and height go through the layout params, which must be non-null.
     */
    fun setViewRect(view: View, rect: Rect) {
        view.x = rect.left.toFloat()
        view.y = rect.top.toFloat()
        view.layoutParams.height = rect.height()
        view.layoutParams.width = rect.width()
        // Changing the params alone does not trigger layout; assigning them back requests it, so
        // the new size takes effect.
        view.layoutParams = view.layoutParams
    }

    /**
     * Compares each child slot with ==, so only a direct child matches; deeper descendants return
     * false.
     */
    fun isDirectChildOf(view: View, group: ViewGroup): Boolean {
        val count = group.childCount
        for (i in count downTo 0) {
            if (view == group.getChildAt(i)) {
                return true
            }
        }
        return false
    }

    /**
     * Serializable so that getEditorIntent can carry it as an intent extra under EXPORT_STATUS. It
     * carries the same inputs getExportingMediaMessage needs, plus the export status.
     */
    data class ResumeExportData(val mediaType: MediaType,val exportStatus: MediaExportService.ExportStatus, val hasAudio :Boolean, val is360 : Boolean, val outroOptions: VideoExportDialog.OutroOptions) : Serializable
}
