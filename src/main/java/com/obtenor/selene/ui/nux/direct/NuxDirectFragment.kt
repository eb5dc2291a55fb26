/*
 * Tutorial card in which the user must long-press near the centre of a demo video before swiping
 * on. When the view is created, the hint icons are tinted and the track icon starts rotating. When
 * the video's surface becomes available, a MediaPlayer is prepared from a bundled asset, and it is
 * released when the surface is destroyed. Once the card is visible, touches on the video go to
 * VideoSurfaceGestureListener, which shrinks the icon on a central press and shows a hint on taps
 * or flings. A long press inside that area calls setComplete, which clears isSwipeLocked, loops
 * the video and swaps in the follow-up texts.
 */
package com.obtenor.selene.ui.nux.direct

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView

import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.selene.R
import com.obtenor.selene.ui.modal.RyloToast
import com.obtenor.selene.ui.nux.BaseNuxFragment
import com.obtenor.selene.ui.view.ViewWithCutout
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.ViewUtils

class NuxDirectFragment : BaseNuxFragment(R.layout.fragment_nux_direct, Analytics.NuxCardType.FOLLOW) {
    companion object {
        /**
         * How far, per axis, a long press may drift from its down point and still count as held in
         * place.
         */
        private val LONG_PRESS_MARGIN = Metrics.dpToPx(10f)
        /**
         * Half the side of the square target around the video's centre; for example, with 150 px
         * on a 1080-wide view, x must lie in 390..690.
         */
        private val CENTER_MARGIN = Metrics.dpToPx(50f)
    }
    /**
     * Non-null only while a prepared player is bound to a live surface, so setComplete's ?. calls
     * skip playback before the surface exists.
     */
    private var player: MediaPlayer? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All view setup is skipped when the fragment has no context.
        context?.let {
            val tapPlus = requireView().findViewById<ImageView>(R.id.nux_direct_swipeup)
            tapPlus.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(it, R.color.swipe_up), PorterDuff.Mode.SRC_IN)
            val arrow = requireView().findViewById<ImageView>(R.id.nux_direct_arrow)
            arrow.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(it, R.color.swipe_up), PorterDuff.Mode.SRC_IN)

            val trackIcon = requireView().findViewById<ImageView>(R.id.nux_direct_track_icon)
            trackIcon.startAnimation(AnimationUtils.loadAnimation(it, R.anim.rotate))

            val directVideo = (requireView().findViewById(R.id.direct_video) as TextureView)
            directVideo.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture?, width: Int, height: Int) {
                    surfaceTexture?.let { st ->
                        val mp = MediaPlayer()
                        // The asset is read as a slice of a file, so the offset and length must be
                        // passed along with the descriptor.
                        val afd = resources.assets.openFd("nux_direct.mp4")
                        mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        afd.close()
                        mp.setSurface(Surface(st))
                        // prepare runs synchronously, but playback is not started here;
                        // setComplete starts it.
                        mp.prepare()
                        mp.seekTo(0)
                        player = mp
                    }
                }

                override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture?, width: Int, height: Int) {
                }

                // Returning true lets TextureView release the SurfaceTexture itself once the
                // player is gone.
                override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture?): Boolean {
                    player?.release()
                    player = null
                    return true
                }

                override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture?) {
                }

            }
        }
    }

    override fun onBecameVisibleToUser() {
        // A fresh detector and listener are built each time the card becomes visible, which also
        // resets downX and downY.
        val gestureDetector = GestureDetector(context, VideoSurfaceGestureListener())
        (requireView().findViewById(R.id.direct_video) as TextureView).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                // While swipe is unlocked, onDown returns false, so the down event is reported as
                // unconsumed.
                return gestureDetector.onTouchEvent(event)
            }
        })
    }

    /**
     * The base class attaches its swipe listener to the cutout overlay.
     */
    override fun getViewForSwipeListener(): View? {
        return requireView().findViewById<ViewWithCutout>(R.id.cutout)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        (requireView().findViewById(R.id.direct_video) as TextureView).setOnTouchListener(null)
        // Any hint still on screen is dismissed together with the view.
        ryloToast?.dismiss()
    }

    private inner class VideoSurfaceGestureListener : GestureDetector.OnGestureListener {
        private val logger = Logger(VideoSurfaceGestureListener::class.java)

        /**
         * Position of the last accepted down, which onLongPress compares against to measure drift;
         * it is updated only while swipe is locked.
         */
        private var downX = 0f
        private var downY = 0f

        override fun onShowPress(motionEvent: MotionEvent?) {
        }

        /**
         * A quick tap ends the press, so the icon returns to full size, and a tap near the centre
         * also shows the press-longer hint.
         */
        override fun onSingleTapUp(event: MotionEvent?): Boolean {
            if (event == null) return false

            if (isTouchInRange(event.x, event.y)) ryloToast?.show(R.drawable.follow_this, R.string.press_longer)
            animateIconSize(1f)
            return false
        }

        // True when the point lies within CENTER_MARGIN of the video's centre on both axes
        private fun isTouchInRange(downX: Float, downY: Float): Boolean {
            val width = (requireView().findViewById(R.id.direct_video) as TextureView).width
            val height = (requireView().findViewById(R.id.direct_video) as TextureView).height

            // width / 2 is integer division, so a 1081-wide view centres at 540.
            val minX = (width / 2).toFloat() - CENTER_MARGIN
            val maxX = (width / 2).toFloat() + CENTER_MARGIN
            val minY = (height / 2).toFloat() - CENTER_MARGIN
            val maxY = (height / 2).toFloat() + CENTER_MARGIN

            return downX in minX..maxX && downY in minY..maxY
        }

        override fun onDown(event: MotionEvent?): Boolean {
            // After completion, downs are ignored and left unconsumed.
            if (event == null || !isSwipeLocked) return false
            downX = event.x
            downY = event.y
            // The icon shrinks to 75% as press feedback, but only for presses that start in the
            // target.
            if (isTouchInRange(downX, downY)) animateIconSize(0.75f)
            return true
        }

        override fun onFling(motionEvent: MotionEvent?, motionEvent2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            if (motionEvent == null) return false
            // The check uses the fling's starting point, not where it ended.
            if (isTouchInRange(motionEvent.x, motionEvent.y)) ryloToast?.show(R.drawable.follow_this, R.string.press_longer)
            return false
        }

        override fun onScroll(event: MotionEvent?, event2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            if (event == null || event2 == null) return false
            // The icon is restored only when a drag starting inside the target has left it; drags
            // staying inside or starting outside leave the scale alone.
            if (isTouchInRange(event.x, event.y) && !isTouchInRange(event2.x, event2.y)) animateIconSize(1f)
            return false
        }

        override fun onLongPress(event: MotionEvent?) {
            logger.v("onLongPress")
            if (event == null || !isSwipeLocked) return
            val upX = event.x
            val upY = event.y
            // Both axes must exceed the margin; with a 26 px margin, a 30 px horizontal and 5 px
            // vertical drift falls through to the range check.
            if (Math.abs(downX - upX) > LONG_PRESS_MARGIN && Math.abs(upY - downY) > LONG_PRESS_MARGIN) {
                animateIconSize(1f)
            } else if (isTouchInRange(upX, upY)) {
                // A long press that is held in place inside the target completes the card.
                setComplete()
            }
        }
    }

    private fun setComplete() {
        // The guard makes completion run once, since it clears the flag below.
        if (!isSwipeLocked) return

        ryloToast?.show(R.drawable.follow_this, R.string.following)

        val footer = requireView().findViewById<TextView>(R.id.direct_footer)
        ViewUtils.fadeIn(footer)
        val tapPlus = requireView().findViewById<ImageView>(R.id.nux_direct_swipeup)
        ViewUtils.fadeIn(tapPlus)
        val arrow = requireView().findViewById<ImageView>(R.id.nux_direct_arrow)
        ViewUtils.fadeIn(arrow)

        // Clearing the flag also stops onDown and onLongPress from acting again.
        isSwipeLocked = false

        // If the surface never became available, player is null and nothing plays.
        player?.isLooping = true
        player?.start()

        arrow.startAnimation(AnimationUtils.loadAnimation(context, R.anim.back_forth))

        val trackIcon = requireView().findViewById<ImageView>(R.id.nux_direct_track_icon)
        // Restores the icon from its pressed 0.75 scale.
        trackIcon.animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setDuration(250)
                .scaleX(1f)
                .scaleY(1f)

        (requireView().findViewById(R.id.direct_title) as TextSwitcher).setText(resources.getString(R.string.create_the_perfect_shot))
        (requireView().findViewById(R.id.direct_subtitle) as TextSwitcher).setText(resources.getString(R.string.center_of_video))
    }

    /**
     * Scales the track icon on both axes over 250 ms, using 1 for rest and 0.75 for pressed.
     */
    private fun animateIconSize(scale : Float) {
        val trackIcon = requireView().findViewById<ImageView>(R.id.nux_direct_track_icon)
        trackIcon.animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setDuration(250)
                .scaleX(scale)
                .scaleY(scale)
    }
}
