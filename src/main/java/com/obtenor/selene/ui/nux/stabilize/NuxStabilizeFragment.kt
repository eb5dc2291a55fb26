/*
 * Shows the stabilization intro card: a bundled clip loops on a TextureView, and the user flips
 * between a stable and unstable look by sliding the oversized video sideways. When the texture
 * surface appears, an Android MediaPlayer is built from the asset. Its video-size callback scales
 * the view transform so the video is wider than the view and stores the overflow in xoff.
 * showStable and showUnstable move the transform by +xoff and -xoff and swap the button image and
 * texts. While swipe is locked, a button tap runs setComplete, which shows the unstable look,
 * fades in the footer and swipe hint, and unlocks swipe; after that, taps toggle the look.
 */
package com.obtenor.selene.ui.nux.stabilize

import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView

import com.obtenor.selene.R
import com.obtenor.selene.ui.nux.BaseNuxFragment
import com.obtenor.selene.ui.view.ViewWithCutout
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.ViewUtils

class NuxStabilizeFragment : BaseNuxFragment(R.layout.fragment_nux_stabilize, Analytics.NuxCardType.STABILIZATION) {
    /**
     * Owned from surface-available until surface-destroyed, where it is released.
     */
    internal var player: MediaPlayer? = null
    /**
     * Width overflow of the scaled video in pixels, set by adjustAspectRatio and used as the
     * sideways step when toggling.
     */
    private var xoff: Int = 0
    private var isShowingStable = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context!!

        val up = requireView().findViewById<ImageView>(R.id.nux_stabilize_swipeup)
        // SRC_IN keeps each icon's shape but replaces its color with swipe_up.
        up.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.swipe_up),
                PorterDuff.Mode.SRC_IN)

        val chevron = requireView().findViewById<ImageView>(R.id.nux_stabilize_arrow)
        chevron.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.swipe_up),
                PorterDuff.Mode.SRC_IN)

        requireView().findViewById<TextureView>(R.id.stabilize_video).surfaceTextureListener = object : TextureView.SurfaceTextureListener {

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                if (surface == null) return
                val afd = resources.assets.openFd("nux_stabilize.mp4")
                val player = MediaPlayer()
                player.setOnVideoSizeChangedListener { mp, videoWidth, videoHeight ->
                    adjustAspectRatio(videoWidth, videoHeight)
                }
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // The asset descriptor is closed once the player has its data source.
                afd.close()
                player.setSurface(Surface(surface))
                // prepare() blocks until the player is ready, so playback starts only once this
                // returns.
                player.prepare()
                player.isLooping = true
                player.start()

                // Qualified because the local player shadows the field; storing it lets the
                // destroy callback release it.
                this@NuxStabilizeFragment.player = player
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                player?.release()
                player = null
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {}

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {}
        }
    }

    override fun onBecameVisibleToUser() {
        // Set each time the card becomes visible, replacing any earlier listener.
        requireView().findViewById<ImageView>(R.id.nux_stabilize_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!isSwipeLocked) {
                    if (isShowingStable) {
                        showUnstable()
                    } else {
                        showStable()
                    }
                } else {
                    setComplete()
                }
            }
        })
    }

    override fun getViewForSwipeListener(): View? {
        return requireView().findViewById<ViewWithCutout>(R.id.cutout)
    }

    /**
     * Fills the view height, or twice the view width, keeping the video's ratio; e.g. view
     * 1080x1920 and video 1920x1080 give ratio 0.5625, and 1.78 > 1.125 picks the first branch:
     * 3413x1920, scale 3.16 by 1.0, stored overflow 3413-1080 = 2333.
     */
    internal fun adjustAspectRatio(videoWidth: Int, videoHeight: Int) {
        val viewWidth = requireView().findViewById<TextureView>(R.id.stabilize_video).width
        val viewHeight = requireView().findViewById<TextureView>(R.id.stabilize_video).height

        val aspectRatio = videoHeight.toDouble() / videoWidth

        val xoff: Int
        val yoff: Int
        val newWidth: Int
        val newHeight: Int

        if (viewHeight.toDouble() / viewWidth > 2 * aspectRatio) {
            newWidth = (viewHeight / aspectRatio).toInt()
            newHeight = viewHeight

            xoff = 0
            yoff = (viewHeight - newHeight) / 2
        } else {
            newWidth = viewWidth * 2
            newHeight = (newWidth * aspectRatio).toInt()

            xoff = 0
            yoff = (viewHeight - newHeight) / 2
        }
        logger.v("video=" + videoWidth + "x" + videoHeight + " view=" + viewWidth + "x" + viewHeight + " newView=" + newWidth + "x" + newHeight + " off=" + xoff + "," + yoff)
        // The stored overflow is the scaled width minus the view width, not the local xoff.
        this.xoff = newWidth - viewWidth

        val txform = Matrix()
        requireView().findViewById<TextureView>(R.id.stabilize_video).getTransform(txform)
        // setScale replaces the fetched matrix, so any earlier translation is dropped and the
        // scaled video is anchored at the view's left edge.
        txform.setScale(newWidth / viewWidth.toFloat(), newHeight / viewHeight.toFloat())
        requireView().findViewById<TextureView>(R.id.stabilize_video).setTransform(txform)
    }

    private fun showStable() {
        val txform = Matrix()
        requireView().findViewById<TextureView>(R.id.stabilize_video).getTransform(txform)
        // postTranslate adds to the current transform, so alternating with showUnstable's shift of
        // -xoff returns the video to the same place.
        txform.postTranslate(xoff.toFloat(), 0f)
        requireView().findViewById<TextureView>(R.id.stabilize_video).setTransform(txform)

        requireView().findViewById<ImageView>(R.id.nux_stabilize_button).setImageResource(R.drawable.nux_stabilization_on)
        requireView().findViewById<TextSwitcher>(R.id.stabilize_title).setText(resources.getString(R.string.try_stabilization))
        requireView().findViewById<TextSwitcher>(R.id.stabilize_subtitle).setText(resources.getString(R.string.rylo_videos_stabilized))
        isShowingStable = true
    }

    private fun showUnstable() {
        val txform = Matrix()
        requireView().findViewById<TextureView>(R.id.stabilize_video).getTransform(txform)
        // From the left-anchored start, moving left by xoff lines the video's right edge up with
        // the view's, e.g. 2333 px for a 3413-wide video in a 1080-wide view.
        txform.postTranslate(-xoff.toFloat(), 0f)
        requireView().findViewById<TextureView>(R.id.stabilize_video).setTransform(txform)

        requireView().findViewById<ImageView>(R.id.nux_stabilize_button).setImageResource(R.drawable.nux_stabilization_off)
        requireView().findViewById<TextSwitcher>(R.id.stabilize_title).setText(resources.getString(R.string.stabilization_off))
        requireView().findViewById<TextSwitcher>(R.id.stabilize_subtitle).setText(resources.getString(R.string.you_can_always_toggle_stabilization))
        isShowingStable = false
    }

    private fun setComplete() {
        // Runs only while swipe is locked and unlocks it at the end, so this guard blocks a repeat
        // while swipe stays unlocked.
        if (!isSwipeLocked) {
            return
        }
        showUnstable()

        val subtextView = requireView().findViewById<TextView>(R.id.stabilize_footer)
        ViewUtils.fadeIn(subtextView)
        requireView().findViewById<ImageView>(R.id.nux_stabilize_swipeup).let {
            ViewUtils.fadeIn(it)
        }
        requireView().findViewById<ImageView>(R.id.nux_stabilize_arrow).let {
            ViewUtils.fadeIn(it)
        }
        // The arrow fades in, then repeats the back_forth animation to hint at swiping.
        val animation = AnimationUtils.loadAnimation(context, R.anim.back_forth)
        requireView().findViewById<ImageView>(R.id.nux_stabilize_arrow).startAnimation(animation)

        isSwipeLocked = false
    }
}
