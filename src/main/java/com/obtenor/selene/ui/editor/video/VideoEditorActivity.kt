package com.obtenor.selene.ui.editor.video

import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.obtenor.androidcommons.util.Metrics
import com.obtenor.selene.R
import com.obtenor.selene.nux.NuxUtils
import com.obtenor.selene.ui.editor.BaseEditorActivity
import com.obtenor.selene.util.ViewUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoEditorActivity : BaseEditorActivity() {

    override fun isVideo(): Boolean {
        return true
    }

    override fun layoutId(): Int {
        return R.layout.video_editor_activity
    }

    private class StillModeClickListener(inStillModeListener: VideoEditorActivity) : OnClickListener {

        val activity: VideoEditorActivity

        init {
            this.activity = inStillModeListener
        }

        override fun onClick(view: View) {
            // Re-enables the save buttons, which a save in an earlier session left disabled.
            activity.findViewById<RelativeLayout>(R.id.save_360_still).isEnabled = true
            activity.findViewById<RelativeLayout>(R.id.save_hd_still).isEnabled = true
            // The shorter screen side, so the same width fits in either orientation; a 1080x1920
            // display gives 1080.
            val min = Math.min(Metrics.getDisplayHeight(), Metrics.getDisplayWidth())
            activity.setViewWidth(activity.findViewById<FrameLayout>(R.id.still_preview_container), min)
            activity.setViewWidth(activity.findViewById<LinearLayout>(R.id.still_container), min)
            activity.setViewWidth(activity.findViewById<TextView>(R.id.close_still), min)

            val bmp = activity.presenter.stillPreview
            val bg = ImageView(activity)
            bg.setImageBitmap(bmp)
            // Clears the previous preview so repeated taps don't stack images in the container.
            activity.findViewById<FrameLayout>(R.id.still_preview_container).removeAllViews()
            activity.findViewById<FrameLayout>(R.id.still_preview_container).addView((bg as View))
            activity.findViewById<View>(R.id.capture_still_overlay).setOnClickListener(CaptureOverlayClickListener)
            // The 360 save is offered only on dual-lens captures.
            if (!activity.presenter.isDualLens) {
                activity.findViewById<RelativeLayout>(R.id.save_360_still).visibility = View.GONE
            } else {
                activity.findViewById<RelativeLayout>(R.id.save_360_still).visibility = View.VISIBLE

            }
            activity.findViewById<RelativeLayout>(R.id.save_360_still).setOnClickListener(Save360StillListener(this))
            activity.findViewById<RelativeLayout>(R.id.save_hd_still).setOnClickListener(SaveHdStillListener(this))
            activity.findViewById<TextView>(R.id.close_still).setOnClickListener(CloseStillListener(this))
            ViewUtils.translateUpAndShow(activity.findViewById<View>(R.id.capture_still_overlay))
        }
    }

    private object CaptureOverlayClickListener : OnClickListener{
        override fun onClick(v: View?) {
            // eat touch events to prevent propagation to preview layout
        }

    }

    private class Save360StillListener(private val parent: StillModeClickListener) : OnClickListener {

        override fun onClick(view: View) {
            // Disabling both buttons keeps a second capture from starting while one is running;
            // reopening still mode re-enables them.
            parent.activity.findViewById<RelativeLayout>(R.id.save_360_still).isEnabled = false
            parent.activity.findViewById<RelativeLayout>(R.id.save_hd_still).isEnabled = false
            parent.activity.captureStill(true)
        }
    }

    private class SaveHdStillListener(private val parent: StillModeClickListener) : OnClickListener {
        override fun onClick(view: View) {
            parent.activity.findViewById<RelativeLayout>(R.id.save_360_still).isEnabled = false
            parent.activity.findViewById<RelativeLayout>(R.id.save_hd_still).isEnabled = false
            parent.activity.captureStill(false)
        }
    }

    private class CloseStillListener(private val parent: StillModeClickListener) : OnClickListener {
        override fun onClick(view: View) {
            ViewUtils.translateDownAndHide(parent.activity.findViewById<View>(R.id.capture_still_overlay))
        }
    }

    private fun showNuxOverlay(container: RelativeLayout) {
        // Reveals the overlay parts step by step; a touch afterwards dismisses it
        GlobalScope.launch(Dispatchers.Main) {
            // Swallows touches while the parts are revealed, so an early touch neither dismisses
            // the overlay nor reaches the views below.
            container.setOnTouchListener(object: View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    return true
                }
            })
            // The overlay draws its own menus; the real ones are restored on dismissal.
            findViewById<LinearLayout>(R.id.top_menu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.bottom_bar).visibility = View.GONE

            container.visibility = View.VISIBLE
            // Parts appear at about 0.6 s, 1.8 s and 3.0 s after the overlay is shown.
            delay(600)
            ViewUtils.fadeInSlow(container.findViewById(R.id.nux_editor_video_title))
            ViewUtils.fadeInSlow(container.findViewById(R.id.nux_editor_video_subtitle))
            delay(1200)
            ViewUtils.fadeInSlow(container.findViewById(R.id.nux_top_menu))
            ViewUtils.fadeInSlow(container.findViewById(R.id.nux_bottom_bar))
            delay(1200)
            ViewUtils.fadeInSlow(container.findViewById(R.id.nux_top_menu_labels))
            ViewUtils.fadeInSlow(container.findViewById(R.id.nux_bottom_menu_labels))
            // The dismissing listener is installed only after every part has been revealed.
            container.setOnTouchListener(object: View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    NuxUtils.incrementCompletionCountEditorNux(this@VideoEditorActivity)
                    // Reports the touch as a click for accessibility services.
                    container.performClick()
                    ViewUtils.fadeOut(container)
                    // Removes this listener so touches during the fade-out do not count the
                    // completion again.
                    container.setOnTouchListener(null)
                    findViewById<LinearLayout>(R.id.top_menu).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.bottom_bar).visibility = View.VISIBLE
                    return true
                }
            })
        }
    }
}
