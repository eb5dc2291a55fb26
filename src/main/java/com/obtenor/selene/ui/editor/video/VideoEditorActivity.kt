/*
 * Hosts the video editing screen and acts as the view the injected presenter drives. It routes
 * button taps to the presenter, routes timeline gestures to the timeline, and applies the
 * presenter's callbacks to menus, indicators, toasts and the timeline. Rotation is handled by
 * rebuilding the trim, level and speed menus' layout params and moving the motion blur toggle
 * between containers. A chain of small listener classes shares the activity reference to run the
 * still capture overlay. Mutable state is limited to two companion warning flags, the speed tool
 * lock and the elapsed-label flag, which the delayed hide runnable clears.
 */
package com.obtenor.selene.ui.editor.video

import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.support.annotation.StringRes
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.selene.R
import com.obtenor.selene.RyloApplication
import com.obtenor.selene.core.CameraKeyframe
import com.obtenor.selene.core.Vector2D
import com.obtenor.selene.model.Asset
import com.obtenor.selene.nux.NuxUtils
import com.obtenor.selene.ui.editor.BaseEditorActivity
import com.obtenor.selene.ui.editor.EditorSurfaceView
import com.obtenor.selene.ui.editor.timeline.TimelineKeyframeView
import com.obtenor.selene.ui.editor.timeline.TimelineSpeedPointSection
import com.obtenor.selene.ui.editor.timeline.TimelineView
import com.obtenor.selene.ui.editor.video.di.VideoEditorModule
import com.obtenor.selene.ui.editor.view.AngleTuneView
import com.obtenor.selene.util.TimeUtils
import com.obtenor.selene.util.ViewUtils
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_editor_video.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Passes its layout resource to the base editor and implements the VideoEditorView callbacks; most
 * overrides either forward to the timeline or toggle view visibility and alpha.
 */
class VideoEditorActivity : BaseEditorActivity(R.layout.activity_editor_video), VideoEditorView {

    companion object {
        /**
         * Applied only by centerTrimLengthLabel in portrait; the landscape path never resets this
         * margin.
         */
        private const val BOTTOM_MARGIN_TRIM_LENGTH_CONTAINER_DP = 5.0

        /**
         * Kept in the companion object, so each warning shows at most once per process, not once
         * per activity instance.
         */
        private var hasShownUSBTimelapseWarning = false
        private var hasShown4XTimelapseWarning = false
    }

    /**
     * True from the first updateElapsedTimeLabel call until hideElapsedTimeLabelRunnable runs; it
     * stops the presenter notification and bottom bar fade from repeating on every update.
     */
    private var isShowingElapsedTimeLabel = false
    /**
     * Set only by setSpeedToolDisabled and never cleared here; both speed buttons read it at click
     * time.
     */
    private var speedToolDisabled = false

    /**
     * Assigned by the injection at the top of onCreate; lateinit, so any read before that throws.
     */
    @Inject
    override lateinit var presenter: VideoEditorPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        (application as RyloApplication).component.plus(VideoEditorModule()).inject(this)
        super.onCreate(savedInstanceState)

        // The share button disables itself while the export dialog is open; see
        // onShareButtonClick.
        share_button!!.setOnClickListener { onShareButtonClick() }
        // The listener holds the activity so its nested save and close listeners can reach views
        // and the presenter.
        screenshot!!.setOnClickListener(StillModeClickListener(this))
        stabilization_toggle!!.setOnClickListener { presenter.toggleStabilization() }

        trim_button_horizontal!!.setOnClickListener { presenter.goToTrimTool() }
        trim_button_vertical!!.setOnClickListener { presenter.goToTrimTool() }
        trim_start_button.setOnClickListener { presenter.setStartTrimMode() }
        trim_end_button.setOnClickListener { presenter.setEndTrimMode() }

        // The buttons stay clickable when the tool is disabled; the flag makes the tap a no-op,
        // and setSpeedToolDisabled only dims them.
        speed_button_horizontal.setOnClickListener {
            if (speedToolDisabled) {
                return@setOnClickListener
            }
            presenter.goToSpeedTool()
        }
        speed_button_vertical.setOnClickListener {
            if (speedToolDisabled) {
                return@setOnClickListener
            }
            presenter.goToSpeedTool()
        }

        level_button_horizontal!!.setOnClickListener { presenter.goToLevelTool() }
        level_button_vertical!!.setOnClickListener { presenter.goToLevelTool() }

        remove_section.setOnClickListener {
            timeline.removeCurrentTimelapseSegment()
        }
        // Both timelapse actions use speed 2, so the warning check can only fire its USB branch
        // here; the 4x branch needs speed 4.
        timelapse_entire_video.setOnClickListener {
            timeline.timelapseEntireVideo(2)
            showTimelapseNotRealTimeMessageIfNeeded(2)
        }
        timelapse_section.setOnClickListener {
            timeline.addNewTimelapseSegment(2)
            showTimelapseNotRealTimeMessageIfNeeded(2)
        }

        level_switch.setOnClickListener { presenter.toggleHorizonLeveled() }
        rotate_button.setOnClickListener { presenter.cycleRotation() }

        // Every touch on the orchestrator goes to both the gesture detector (long press, tap) and
        // the edge-drag handler; returning true consumes the whole stream so later MOVE and UP
        // events keep arriving.
        val gestureDetector = GestureDetector(this, GestureListener())
        timeline_touch_orchestrator.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            handleEdgeDragEvent(event)
            true
        }
    }

    /**
     * Disabling the button before showing the dialog blocks a second dialog from a double tap; the
     * dialog's completion callback re-enables it.
     */
    private fun onShareButtonClick() {
        share_button.isEnabled = false
        val dialog = VideoExportDialog(this, presenter) { share_button.isEnabled = true }
        dialog.show()
    }

    private fun handleEdgeDragEvent(event: MotionEvent) {
        timeline.handleTimelapseEdgeDragEvent(event)
    }

    /**
     * The whole-video option is offered only when no segment exists; the section option needs at
     * least 1.0 s of playback, so a 0.8 s clip hides it. playbackLength must be non-null here or
     * the !! throws.
     */
    override fun updateTimelapseSegmentVisibility() {
        timelapse_entire_video.visibility = if (timeline.timelapseSegmentCount() == 0) View.VISIBLE else View.GONE
        timelapse_section.visibility = if (timeline.playbackLength!!.seconds() >= 1.0)
                View.VISIBLE
            else
                View.GONE
    }

    /**
     * The target point is the horizontal middle of the full display (getRealSize includes system
     * bars), e.g. 540 on a 1080-pixel-wide screen, and the vertical middle of the look_here button
     * in screen coordinates.
     */
    override fun onLookHereButtonPressed() {
        val size = Point()
        windowManager.defaultDisplay.getRealSize(size)

        val screenMidX = size.x / 2.0
        var location = IntArray(2)

        look_here!!.getLocationOnScreen(location)
        val screenMidY = location[1] + look_here!!.measuredHeight / 2.0

        // The last argument is the timeline's vertical centre in its parent's coordinates, e.g.
        // top 1500 and bottom 1700 give 1600.
        presenter.addOrRemoveCurrentKeyframe(
                keyframe_frame,
                Vector2D(screenMidX, screenMidY),
                (timeline.top + timeline.bottom) / 2f
        )
    }

    /**
     * The overlay is hidden on success and failure alike; only the toast differs. The save buttons
     * disabled by the save listeners stay disabled until StillModeClickListener opens the overlay
     * again.
     */
    fun captureStill(is360: Boolean) {
        val stillUri = presenter.onTryCaptureStill(is360)

        if (stillUri != null) {
            ryloToast.show(R.drawable.still_toast, R.string.still_saved, R.string.in_camera_roll)
            ViewUtils.translateDownAndHide(findViewById(R.id.capture_still_overlay))
        } else {
            ryloToast.show(R.drawable.still_toast, R.string.error_saving_photo)
            ViewUtils.translateDownAndHide(findViewById(R.id.capture_still_overlay))
        }
    }

    /**
     * The tune listener is reattached and the timeline refreshed on every resume, not only on
     * first creation.
     */
    override fun onResume() {
        super.onResume()
        setUpListeners()
        timeline.refresh()
    }

    private fun setUpListeners() {
        level_angle_fine_tune!!.setListener(object : AngleTuneView.TuneChangeListener {
            override fun onTuneChanged(tune: Float) {
                presenter.adjustRotation(tune)
            }
        })
    }

    /**
     * An open still overlay takes the back press first; then the presenter may consume it; the
     * default back handling runs only when the presenter returns false.
     */
    override fun onBackPressed() {
        val captureStillOverlay = findViewById<View>(R.id.capture_still_overlay)

        if (captureStillOverlay.visibility == View.VISIBLE) {
            ViewUtils.translateDownAndHide(captureStillOverlay)
        } else if (!presenter.onBackButtonPressed()) {
            super.onBackPressed()
        }
    }

    override val editorSurfaceView: EditorSurfaceView get() {
        // The cast throws if the layout's surface view is not a VideoSurfaceView.
        return findViewById<View>(R.id.video_surface_view) as VideoSurfaceView
    }

    override val baseViewForBottomToolMenus: View get() {
        return timeline
    }

    /**
     * Dual-lens assets use the 360 overlay container, others the 180 one; if the chosen view is
     * absent the overlay is skipped.
     */
    override fun showNuxOverlay() {
        val targetView: RelativeLayout? = if (presenter.isDualLens()) {
            nux_editor_video_container
        } else {
            nux_180_editor_container
        }
        launch {
            targetView?.let { showNuxOverlay(it) }
        }
    }

    /**
     * Portrait puts the trim, level and speed menus in a horizontal row above the timeline;
     * landscape turns them into a vertical column beside it. The timeline and speed modal label
     * are re-anchored to match.
     */
    override fun rearrangeEditTools(newConfig: Configuration) {
        super.rearrangeEditTools(newConfig)

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            rearrangeToolMenuToPortrait(findViewById<View>(R.id.trim_tool_menu) as LinearLayout)
            rearrangeLevelToolsMenuToPortrait()
            rearrangeSpeedToolsMenuToPortrait()
            centerTrimLengthLabel()

            // The landscape anchor is removed before the portrait one is added, so the params
            // never hold both horizontal rules whatever the previous orientation was.
            val timelineParams = timeline.layoutParams as RelativeLayout.LayoutParams
            timelineParams.removeRule(RelativeLayout.START_OF)
            timelineParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            timeline.layoutParams = timelineParams
            val speedModalParams = speed_modal_label.layoutParams as RelativeLayout.LayoutParams
            // Portrait margins are 74 dp top and 174 dp bottom with no end margin; landscape uses
            // 0, 64 dp and 120 dp.
            speedModalParams.topMargin = Metrics.dpToPxRounded(74f)
            speedModalParams.bottomMargin = Metrics.dpToPxRounded(174f)
            speedModalParams.marginEnd = 0
            speed_modal_label.layoutParams = speedModalParams
        } else {
            rearrangeToolMenuToLandscape(findViewById<View>(R.id.trim_tool_menu) as LinearLayout)
            rearrangeLevelToolsMenuToLandscape()
            rearrangeSpeedToolsMenuToLandscape()

            val timelineParams = timeline.layoutParams as RelativeLayout.LayoutParams
            timelineParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
            timelineParams.addRule(RelativeLayout.START_OF, edit_tools_menu_mask.id)
            timeline.layoutParams = timelineParams
            val speedModalParams = speed_modal_label.layoutParams as RelativeLayout.LayoutParams
            speedModalParams.topMargin = 0
            speedModalParams.bottomMargin = Metrics.dpToPxRounded(64f)
            speedModalParams.marginEnd = Metrics.dpToPxRounded(120f)
            speed_modal_label.layoutParams = speedModalParams
        }
    }

    /**
     * Lays the level menu out as a row: each label gets width 0, leaving its horizontal size to
     * layout weights, and bottom gravity.
     */
    private fun rearrangeLevelToolsMenuToPortrait() {
        val menuItems = (0 until level_tool_menu.childCount)
                .map { level_tool_menu.getChildAt(it) }

        menuItems
                .filterIsInstance<TextView>()
                .forEach { child ->
                    val layoutParams = child.layoutParams as LinearLayout.LayoutParams
                    layoutParams.width = 0
                    layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                    layoutParams.gravity = Gravity.BOTTOM
                    child.layoutParams = layoutParams

                    // compoundDrawables is ordered left, top, right, bottom; the first non-null
                    // one moves to the top slot. A label with no drawable ends up with none.
                    val currentDrawable = child.compoundDrawables.firstOrNull { it != null }
                    child.setCompoundDrawables(null, currentDrawable, null, null)
                }

        // The tune view takes a fixed height from resources instead of the zero height it gets in
        // landscape.
        val angleTuneHeight = resources.getDimension(R.dimen.angle_tune_view_height).roundToInt()

        menuItems
                .filterIsInstance<AngleTuneView>()
                .forEach { angleTuneView ->
                    val layoutParams = angleTuneView.layoutParams as LinearLayout.LayoutParams
                    layoutParams.width = 0
                    layoutParams.height = angleTuneHeight
                    angleTuneView.layoutParams = layoutParams
                }

        // Insets are 20 dp on both sides and 31 dp at the bottom; landscape clears all padding.
        level_tool_menu.setPadding(Metrics.dpToPxRounded(20f), 0, Metrics.dpToPxRounded(20f), Metrics.dpToPxRounded(31.0))
        level_tool_menu.orientation = LinearLayout.HORIZONTAL

        // The menu spans the full width at the standard bottom tool height and sits directly above
        // the timeline, after the landscape anchors are removed.
        val toolsBottomHeight = resources.getDimension(R.dimen.editor_tool_bottom_height).roundToInt()
        val bottomMenuParams = level_tool_menu.layoutParams as RelativeLayout.LayoutParams
        bottomMenuParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
        bottomMenuParams.height = toolsBottomHeight
        bottomMenuParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
        bottomMenuParams.removeRule(RelativeLayout.BELOW)
        bottomMenuParams.addRule(RelativeLayout.ABOVE, timeline.id)

        level_tool_menu.layoutParams = bottomMenuParams
    }

    /**
     * Mirrors the portrait layout: children get height 0 for vertical weighting, labels are
     * centred and icons move to the left slot.
     */
    private fun rearrangeLevelToolsMenuToLandscape() {
        val menuItems = (0 until level_tool_menu.childCount)
                .map { level_tool_menu.getChildAt(it) }

        menuItems
                .filterIsInstance<TextView>()
                .forEach { child ->
                    val layoutParams = child.layoutParams as LinearLayout.LayoutParams
                    layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
                    layoutParams.height = 0
                    layoutParams.gravity = Gravity.CENTER
                    child.layoutParams = layoutParams
                }

        menuItems
                .filterIsInstance<AngleTuneView>()
                .forEach { angleTuneView ->
                    val layoutParams = angleTuneView.layoutParams as LinearLayout.LayoutParams
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
                    layoutParams.height = 0
                    angleTuneView.layoutParams = layoutParams
                }

        menuItems
                .filterIsInstance<TextView>()
                .forEach { child ->
                    val currentDrawable = child.compoundDrawables.firstOrNull { it != null }
                    child.setCompoundDrawables(currentDrawable, null, null, null)
                }

        level_tool_menu.setPadding(0, 0, 0, 0)
        level_tool_menu.orientation = LinearLayout.VERTICAL

        val sideMenuParams = level_tool_menu.layoutParams as RelativeLayout.LayoutParams
        // 120 dp is truncated with toInt here, while the other conversions round.
        sideMenuParams.width = Metrics.dpToPx(120f).toInt()
        sideMenuParams.height = RelativeLayout.LayoutParams.MATCH_PARENT
        sideMenuParams.removeRule(RelativeLayout.ABOVE)
        sideMenuParams.addRule(RelativeLayout.BELOW, edit_tools_top_menu.id)
        // -1 is RelativeLayout.TRUE, so this has the same effect as the one-argument addRule.
        sideMenuParams.addRule(RelativeLayout.ALIGN_PARENT_END, -1)

        level_tool_menu.layoutParams = sideMenuParams
    }

    /**
     * Every positioning rule either orientation can set is cleared first, so rules from a previous
     * landscape pass never linger; only ABOVE the timeline is added back.
     */
    private fun rearrangeSpeedToolsMenuToPortrait() {
        speed_tool_menu.orientation = LinearLayout.HORIZONTAL
        speed_slider.orientation = LinearLayout.HORIZONTAL
        add_timelapse_segment.orientation = LinearLayout.HORIZONTAL
        edit_timelapse_segment.orientation = LinearLayout.HORIZONTAL

        val speedToolMenuParams = speed_tool_menu.layoutParams as RelativeLayout.LayoutParams
        speedToolMenuParams.removeRule(RelativeLayout.CENTER_VERTICAL)
        speedToolMenuParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
        speedToolMenuParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        speedToolMenuParams.removeRule(RelativeLayout.ABOVE)
        speedToolMenuParams.removeRule(RelativeLayout.BELOW)
        speedToolMenuParams.removeRule(RelativeLayout.ALIGN_LEFT)
        speedToolMenuParams.removeRule(RelativeLayout.ALIGN_RIGHT)
        speedToolMenuParams.marginStart = 0
        speedToolMenuParams.marginEnd = 0

        // These child params are changed in place rather than reassigned, so they take effect on
        // the next layout pass.
        speed_slider.layoutParams.width = 0
        speed_slider.layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT

        remove_section.layoutParams.width = 0
        remove_section.layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT

        end_of_speed_layout.layoutParams.width = 0
        end_of_speed_layout.layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT

        // The motion blur toggle lives in edit_timelapse_segment in portrait and in
        // end_of_speed_layout in landscape; it is removed from its current parent first because a
        // view that already has a parent cannot be added to another.
        val motionBlurToggle = motion_blur_toggle
        val parent = motionBlurToggle.parent as ViewGroup
        parent.removeView(motionBlurToggle)
        edit_timelapse_segment.addView(motionBlurToggle, 0)

        speedToolMenuParams.height = resources.getDimensionPixelSize(R.dimen.editor_tool_bottom_height)
        speedToolMenuParams.addRule(RelativeLayout.ABOVE, timeline.id)
        speed_tool_menu.layoutParams = speedToolMenuParams
    }

    /**
     * In landscape the speed menu fills the column under the top menu: aligned to its left and
     * right edges, below it and down to the parent bottom, with 10 dp side margins.
     */
    private fun rearrangeSpeedToolsMenuToLandscape() {
        speed_tool_menu.orientation = LinearLayout.VERTICAL
        speed_slider.orientation = LinearLayout.VERTICAL
        add_timelapse_segment.orientation = LinearLayout.VERTICAL
        edit_timelapse_segment.orientation = LinearLayout.VERTICAL

        val speedToolMenuParams = speed_tool_menu.layoutParams as RelativeLayout.LayoutParams
        speedToolMenuParams.removeRule(RelativeLayout.CENTER_VERTICAL)
        speedToolMenuParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
        speedToolMenuParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        speedToolMenuParams.removeRule(RelativeLayout.ABOVE)
        speedToolMenuParams.removeRule(RelativeLayout.BELOW)
        speedToolMenuParams.removeRule(RelativeLayout.ALIGN_LEFT)
        speedToolMenuParams.removeRule(RelativeLayout.ALIGN_RIGHT)

        speed_slider.layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
        speed_slider.layoutParams.height = 0

        remove_section.layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
        remove_section.layoutParams.height = 0

        end_of_speed_layout.layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
        end_of_speed_layout.layoutParams.height = 0

        val motionBlurToggle = motion_blur_toggle
        val parent = motionBlurToggle.parent as ViewGroup
        parent.removeView(motionBlurToggle)
        end_of_speed_layout.addView(motionBlurToggle, 0)

        speedToolMenuParams.height = RelativeLayout.LayoutParams.MATCH_PARENT
        speedToolMenuParams.addRule(RelativeLayout.ALIGN_LEFT, edit_tools_top_menu.id)
        speedToolMenuParams.addRule(RelativeLayout.ALIGN_RIGHT, edit_tools_top_menu.id)
        speedToolMenuParams.addRule(RelativeLayout.BELOW, edit_tools_top_menu.id)
        speedToolMenuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        speedToolMenuParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        speedToolMenuParams.addRule(RelativeLayout.CENTER_VERTICAL)
        speedToolMenuParams.marginStart = Metrics.dpToPx(10.0).roundToInt()
        speedToolMenuParams.marginEnd = Metrics.dpToPx(10.0).roundToInt()
        speed_tool_menu.layoutParams = speedToolMenuParams
    }

    /**
     * Sets a 5 dp bottom margin on the trim length container.
     */
    private fun centerTrimLengthLabel() {
        val layoutParams = trim_length_container.layoutParams as LinearLayout.LayoutParams
        layoutParams.bottomMargin = Metrics.dpToPxRounded(BOTTOM_MARGIN_TRIM_LENGTH_CONTAINER_DP.toDouble())
        trim_length_container.layoutParams = layoutParams
    }

    /**
     * The message text is always built for video, while the mediaType argument is passed on to
     * createExportingDialogViewIfNecessary together with the completion callback.
     */
    override fun showExportingMediaDialog(
            is360: Boolean,
            hasAudio: Boolean,
            mediaType: Asset.MediaType,
            outroOptions: VideoExportDialog.OutroOptions,
            completion: () -> Unit
    ) {
        val exportingMediaMessage = ViewUtils.getExportingMediaMessage(
                this,
                is360,
                hasAudio,
                Asset.MediaType.VIDEO,
                outroOptions
        )
        val exportingMediaTitle = resources.getString(R.string.saving_video)
        createExportingDialogViewIfNecessary(exportingMediaTitle, exportingMediaMessage, mediaType, completion)
    }

    override val mimeType: MediaMimeType
        get() = MediaMimeType.VIDEO

    /**
     * These timeline overrides are direct delegations; the timeline owns the scrolling, animation
     * and keyframe state behind them.
     */
    override fun getTimeline(): TimelineView {
        return timeline
    }

    override fun releaseTimeline() {
        timeline.release()
    }

    override fun onPlayVideoFromStart() {
        timeline.onPlayVideoFromStart()
    }

    /**
     * Moves the timeline to the given presentation time on request from outside the timeline.
     */
    override fun lockAndMoveTimeline(presentationTime: AVTime) {
        timeline.performExternalMove(presentationTime)
    }

    override fun slideInTimeline() {
        timeline.slideIn()
    }

    override fun slideOutTimeline() {
        timeline.slideOut()
    }

    override fun showFrontTimeline() {
        timeline.showFrontTimeline()
    }

    override fun showBackTimeline() {
        timeline.showBackTimeline()
    }

    /**
     * Showing the menu mask also clears any selected tracking keyframe on the timeline.
     */
    override fun showEditToolsMenuMask() {
        super.showEditToolsMenuMask()
        timeline.unSelectAllTrackingKeyframe()
    }

    override fun notifyTrackingKeyFrameAdded() {
        ryloToast.show(R.drawable.follow_this, R.string.following, R.string.tap_anywhere_to_stop)
    }

    override fun notifyLookHereKeyframeAdded() {
        ryloToast.show(R.drawable.look_here, R.string.camera_will_look, R.string.swipe_timeline)
    }

    override fun addNewKeyframe(added: CameraKeyframe, position: TimelineKeyframeView.TimelinePosition) {
        timeline.addNewKeyframe(added, position)
    }

    /**
     * The position argument is not passed on; only addNewKeyframe forwards it to the timeline.
     */
    override fun updateKeyframes(updated: Array<CameraKeyframe>, position: TimelineKeyframeView.TimelinePosition) {
        timeline.updateKeyframes(updated)
    }

    override fun removeKeyframes(removed: Array<CameraKeyframe>, position: TimelineKeyframeView.TimelinePosition) {
        timeline.removeKeyframes(removed)
    }

    override fun setStabilizationButtonMode(stabilized: Boolean) {
        val stabilizedResourceId = if (stabilized) R.drawable.point_stable_on else R.drawable.point_stable_off
        stabilization_toggle.setImageResource(stabilizedResourceId)
    }

    override fun notifyStabilizationChanged(stabilized: Boolean) {
        val resId = if (stabilized) R.string.stabilized else R.string.unstabilized
        state_modal_label.setText(resId)
        ViewUtils.flash(state_modal)
    }

    /**
     * The look_here icon animates from its current angle, so a quick select and deselect reverses
     * mid-turn between 0° and 225° over 500 ms.
     */
    override fun onKeyframeSelected() {
        look_here.clearAnimation()
        look_here.animate().rotation(225f).setDuration(500L).start()
    }

    override fun onNoKeyframeSelected() {
        look_here.clearAnimation()
        look_here.animate().rotation(0f).setDuration(500L).start()
    }

    /**
     * The add and edit panels are mutually exclusive; onTimelapseSegmentSelected flips them back.
     */
    override fun onNoTimelapseSegmentSelected() {
        add_timelapse_segment.visibility = View.VISIBLE
        edit_timelapse_segment.visibility = View.GONE
    }

    /**
     * On a Rylo asset the first call shows the save-required toast at any speed, and after that
     * nothing shows, since the 4x branch requires a non-Rylo asset. Otherwise only speed 4 shows
     * its toast, once; speed 2 on such an asset shows nothing.
     */
    private fun showTimelapseNotRealTimeMessageIfNeeded(speed: Int) {
        if (presenter.isOnRyloAsset() && !hasShownUSBTimelapseWarning) {
            ryloToast.show(R.drawable.tool_speed, R.string.video_save_required, R.string.to_see_speed_effects)
            hasShownUSBTimelapseWarning = true
        } else if (!presenter.isOnRyloAsset() && speed == 4 && !hasShown4XTimelapseWarning) {
            ryloToast.show(R.drawable.tool_speed, R.string.previewing_4x_reduced, R.string.save_video_to_see_exact_speed)
            hasShown4XTimelapseWarning = true
        }
    }

    /**
     * Each selection rebinds the slider callback and the motion blur listener to the new segment,
     * so edits always reach the most recently selected segment; both paths tell the timeline the
     * segments changed.
     */
    override fun onTimelapseSegmentSelected(current: TimelineSpeedPointSection) {
        add_timelapse_segment.visibility = View.GONE
        edit_timelapse_segment.visibility = View.VISIBLE

        // The callback writes the new speed into the segment before notifying the timeline and
        // then checks the speed warning with that value.
        speed_slider.setNewCurrentSegment({ newSpeed ->
            current.speed = newSpeed
            timeline.onTimelapseSegmentsChanged()
            showTimelapseNotRealTimeMessageIfNeeded(current.speed)
        }, current.speed)

        updateMotionBlurAlpha(current.motionBlur)

        motion_blur_toggle.setOnClickListener {
            current.motionBlur = !current.motionBlur
            updateMotionBlurAlpha(current.motionBlur)

            // The toast appears only when blur is switched on, not when it is switched off.
            if (current.motionBlur) {
                ryloToast.show(
                        R.drawable.icon_motionblur,
                        R.string.video_save_required,
                        R.string.to_see_motion_blur_effects
                )
            }

            timeline.onTimelapseSegmentsChanged()
        }
    }

    /**
     * Full opacity marks blur on, half opacity off, for both icon and text.
     */
    private fun updateMotionBlurAlpha(motionBlur: Boolean) {
        val alpha = if (motionBlur) 1f else 0.5f
        motion_blur_icon!!.alpha = alpha
        motion_blur_text!!.alpha = alpha
    }

    /**
     * Every call restarts the hide timeout, so the label hides TOP_MENU_HIDE_TIMEOUT after the
     * last update. Only the first call of a burst notifies the presenter and fades the bottom bar.
     */
    override fun updateElapsedTimeLabel(targetTime: AVTime) {
        elapsed_time_label.text = TimeUtils.getFormattedMinutesSeconds(targetTime)
        ViewUtils.popUp(elapsed_time_label)

        if (!isShowingElapsedTimeLabel) {
            presenter.onShowElapsedTimeLabel(isInAnyLandscape())
            ViewUtils.fadeOut(bottom_bar)
        }

        isShowingElapsedTimeLabel = true
        // Removing the pending runnable before posting keeps at most one hide queued.
        mainThreadHandler.removeCallbacks(hideElapsedTimeLabelRunnable)
        mainThreadHandler.postDelayed(hideElapsedTimeLabelRunnable, TOP_MENU_HIDE_TIMEOUT.millis())
    }

    override fun showTrimToolsMenu() {
        edit_tools_label!!.setText(R.string.trim)
        ViewUtils.fadeIn(findViewById<View>(R.id.trim_tool_menu))
    }

    override fun hideTrimToolsMenu() {
        ViewUtils.fadeOut(findViewById<View>(R.id.trim_tool_menu))
    }

    override fun showTrimModifiedIndicator() {
        trim_modified_indicator_horizontal!!.visibility = View.VISIBLE
        trim_modified_indicator_vertical!!.visibility = View.VISIBLE
    }

    override fun hideTrimModifiedIndicator() {
        trim_modified_indicator_horizontal!!.visibility = View.GONE
        trim_modified_indicator_vertical!!.visibility = View.GONE
    }

    override fun setTrimLength(targetTime: AVTime) {
        trim_time_label!!.text = TimeUtils.getFormattedMinutesSeconds(targetTime)
    }

    /**
     * Start and end trim highlighting are exclusive: the active button is opaque, the other at
     * half opacity.
     */
    override fun highlightStartTrim() {
        trim_start_button.alpha = 1f
        trim_end_button.alpha = 0.5f
    }

    override fun highlightEndTrim() {
        trim_start_button.alpha = 0.5f
        trim_end_button.alpha = 1f
    }

    /**
     * The circle is placed before it fades in, and the bottom bar hides while tracking runs.
     */
    override fun onTrackingStarted(keyframeMenuPosition: Vector2D) {
        moveTrackingCircle(keyframeMenuPosition)

        ViewUtils.fadeIn(tracking_circle)
        ViewUtils.fadeOut(bottom_bar)
    }

    override fun updateTrackingLocation(keyframeMenuPosition: Vector2D) {
        moveTrackingCircle(keyframeMenuPosition)
    }

    /**
     * Zero width and height mean the circle has not been measured yet, so placing it now would
     * centre it wrongly. A one-shot global layout listener places it after layout and then removes
     * itself; several calls before layout each register their own listener.
     */
    private fun moveTrackingCircle(keyframeMenuPosition: Vector2D) {
        val circleWidth = tracking_circle.width
        val circleHeight = tracking_circle.height

        // Not measured yet: position the circle once layout has happened.
        if (circleWidth == 0 && circleHeight == 0) {
            val viewTreeObserver = tracking_circle.viewTreeObserver
            viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        reLayoutTrackingCircle(keyframeMenuPosition)
                        findViewById<View>(R.id.tracking_circle).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
        } else {
            reLayoutTrackingCircle(keyframeMenuPosition)
        }
    }

    /**
     * Translation centres the circle on the point: a 100×100 circle at (500, 300) gets translation
     * (450, 250). Half sizes use integer division, so a 101-pixel width subtracts 50.
     */
    private fun reLayoutTrackingCircle(keyframeMenuPosition: Vector2D) {
        val trackingLockLayoutParams = tracking_circle!!.layoutParams as RelativeLayout.LayoutParams
        tracking_circle!!.translationX = (keyframeMenuPosition.x() - tracking_circle!!.width / 2).toFloat()
        tracking_circle!!.translationY = (keyframeMenuPosition.y() - tracking_circle!!.height / 2).toFloat()
        // Reassigning the unchanged params requests a new layout of the circle.
        tracking_circle!!.layoutParams = trackingLockLayoutParams

        // Pivots are absolute pixels at the circle's centre; one full turn takes 15 s and repeats
        // forever. Each call starts a fresh animation from 0°.
        val rotateAnimation = RotateAnimation(
                0f,
                360f,
                tracking_circle!!.width / 2f,
                tracking_circle!!.height / 2f
        )
        rotateAnimation.repeatCount = RotateAnimation.INFINITE
        rotateAnimation.duration = TimeUnit.SECONDS.toMillis(15)
        findViewById<View>(R.id.tracking_circle).startAnimation(rotateAnimation)
    }

    override fun onTrackingStopped() {
        tearDownTrackingState(R.string.following_stopped)
    }

    override fun onTrackingLost() {
        tearDownTrackingState(R.string.following_lost)
    }

    /**
     * The infinite rotation is cleared only after the fade-out ends, so the circle keeps spinning
     * while it fades. The bottom bar hidden in onTrackingStarted is restored.
     */
    private fun tearDownTrackingState(@StringRes messageRes: Int) {
        ViewUtils.fadeOut(tracking_circle!!) { findViewById<View>(R.id.tracking_circle).animation = null }
        ViewUtils.fadeIn(bottom_bar!!)

        ryloToast.show(R.drawable.follow_this, messageRes)
    }

    override fun showSpeedToolsMenu() {
        edit_tools_label!!.setText(R.string.speed)
        ViewUtils.fadeIn(findViewById<View>(R.id.speed_tool_menu))
    }

    override fun hideSpeedToolsMenu() {
        ViewUtils.fadeOut(findViewById<View>(R.id.speed_tool_menu))
    }

    override fun showSpeedModifiedIndicator() {
        speed_modified_indicator_horizontal!!.visibility = View.VISIBLE
        speed_modified_indicator_vertical!!.visibility = View.VISIBLE
    }

    override fun hideSpeedModifiedIndicator() {
        speed_modified_indicator_horizontal!!.visibility = View.GONE
        speed_modified_indicator_vertical!!.visibility = View.GONE
    }

    /**
     * The speed value is formatted into the speed_modal_text string and the modal flashes briefly.
     */
    override fun notifySpeedChange(speed: Int) {
        speed_modal_label!!.text = resources.getString(R.string.speed_modal_text, speed)
        ViewUtils.flash(speed_modal)
    }

    override fun showLevelToolsMenu() {
        edit_tools_label!!.setText(R.string.level)
        ViewUtils.fadeIn(findViewById<View>(R.id.level_tool_menu))
    }

    override fun hideLevelToolsMenu() {
        ViewUtils.fadeOut(findViewById<View>(R.id.level_tool_menu))
    }

    override fun showLevelModifiedIndicator() {
        level_modified_indicator_horizontal!!.visibility = View.VISIBLE
        level_modified_indicator_vertical!!.visibility = View.VISIBLE
    }

    override fun hideLevelModifiedIndicator() {
        level_modified_indicator_horizontal!!.visibility = View.GONE
        level_modified_indicator_vertical!!.visibility = View.GONE
    }

    /**
     * On is shown fully opaque, off at half opacity with the matching label.
     */
    override fun setHorizonLeveledButtonState(isHorizonLevelOn: Boolean) {
        if (isHorizonLevelOn) {
            level_switch.alpha = 1f
            level_switch.setText(R.string.on)
        } else {
            level_switch.alpha = 0.5f
            level_switch.setText(R.string.off)
        }
    }

    /**
     * The tune view takes a float, so the double from the presenter is narrowed.
     */
    override fun setAngleTune(angleTune: Double) {
        level_angle_fine_tune!!.setInitialTune(angleTune.toFloat())
    }

    override fun notifyKeyframesNotSupportedIn180() {
        ryloToast.show(R.drawable.look_here, R.string.motion_control_not_available, R.string.video_must_be_threesixty)
    }

    override fun notifyKeyframesNotSupportedUnstabilized() {
        ryloToast.show(
                R.drawable.look_here, R.string.motion_control_not_available,
                R.string.stabilization_disabled
        )
    }

    override fun showBuffering() {
        ViewUtils.popUp(buffering_dialog!!)
    }

    override fun hideBuffering() {
        ViewUtils.implode(buffering_dialog!!)
    }

    override fun showRingbufferVisualizer() {
        visualizer!!.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE keeps the button's space in the layout, unlike GONE.
     */
    override fun limitUiTo180Mode() {
        super.limitUiTo180Mode()
        look_here!!.visibility = View.INVISIBLE
    }

    /**
     * Dims both button parents; the clicks themselves are blocked through speedToolDisabled.
     */
    override fun setSpeedToolDisabled() {
        speedToolDisabled = true
        speed_button_vertical_parent.alpha = 0.5f
        speed_button_horizontal_parent.alpha = 0.5f
    }

    /**
     * Receives gestures detected on the timeline touch orchestrator and passes the raw event to
     * the timeline.
     */
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(event: MotionEvent) {
            super.onLongPress(event)
            timeline.handleLongPress(event)
        }

        override fun onSingleTapUp(event: MotionEvent): Boolean {
            super.onSingleTapUp(event)
            timeline.handleSingleTapUp(event)
            // The return value does not affect consumption, because the orchestrator's touch
            // listener returns true on its own.
            return false
        }
    }

    @get:StringRes
    override val outOfStorageSubtitle: Int get() {
        return R.string.make_room_video
    }

    /**
     * Runs on the main thread after the timeout: hides the label, restores the bottom bar and
     * clears the flag. The presenter is told only in portrait, so the argument it gets here is
     * always false.
     */
    private val hideElapsedTimeLabelRunnable = object : Runnable {
        override fun run() {
            ViewUtils.implode(elapsed_time_label!!)
            ViewUtils.fadeIn(bottom_bar!!)
            isShowingElapsedTimeLabel = false

            if (!isInAnyLandscape()) {
                presenter.onHideElapsedTimeLabel(isInAnyLandscape())
            }
        }
    }

    /**
     * Opens the still capture overlay. Both save buttons are re-enabled because a previous save
     * disabled them, and the preview, container and close button are sized to the smaller display
     * dimension, e.g. 1080 on a 1080×1920 screen, so they fit in either orientation.
     */
    private class StillModeClickListener(inStillModeListener: VideoEditorActivity) : OnClickListener {

        val activity: VideoEditorActivity

        init {
            this.activity = inStillModeListener
        }

        override fun onClick(view: View) {
            activity.findViewById<RelativeLayout>(R.id.save_360_still).isEnabled = true
            activity.findViewById<RelativeLayout>(R.id.save_hd_still).isEnabled = true
            val min = Math.min(Metrics.getDisplayHeight(), Metrics.getDisplayWidth())
            activity.setViewWidth(activity.findViewById<FrameLayout>(R.id.still_preview_container), min)
            activity.setViewWidth(activity.findViewById<LinearLayout>(R.id.still_container), min)
            activity.setViewWidth(activity.findViewById<TextView>(R.id.close_still), min)

            // The new preview replaces any image left from a previous opening.
            val bmp = activity.presenter.getStillPreview()
            val bg = ImageView(activity)
            bg.setImageBitmap(bmp)
            activity.findViewById<FrameLayout>(R.id.still_preview_container).removeAllViews()
            activity.findViewById<FrameLayout>(R.id.still_preview_container).addView((bg as View))
            activity.findViewById<View>(R.id.capture_still_overlay).setOnClickListener(CaptureOverlayClickListener)
            // The 360 save option is offered only for dual-lens assets.
            if (!activity.presenter.isDualLens()) {
                activity.findViewById<RelativeLayout>(R.id.save_360_still).visibility = View.GONE
            } else {
                activity.findViewById<RelativeLayout>(R.id.save_360_still).visibility = View.VISIBLE

            }
            // New listener instances are created on every opening; each keeps this listener to
            // reach the activity.
            activity.findViewById<RelativeLayout>(R.id.save_360_still).setOnClickListener(Save360StillListener(this))
            activity.findViewById<RelativeLayout>(R.id.save_hd_still).setOnClickListener(SaveHdStillListener(this))
            activity.findViewById<TextView>(R.id.close_still).setOnClickListener(CloseStillListener(this))
            ViewUtils.translateUpAndShow(activity.findViewById<View>(R.id.capture_still_overlay))
        }
    }

    /**
     * A single shared instance is enough because it keeps no state.
     */
    private object CaptureOverlayClickListener : OnClickListener{
        override fun onClick(v: View?) {
            // eat touch events to prevent propagation to preview layout
        }

    }

    /**
     * Both save buttons are disabled before capturing so a second tap cannot start another capture
     * while this one runs.
     */
    private class Save360StillListener(private val parent: StillModeClickListener) : OnClickListener {

        override fun onClick(view: View) {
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

    /**
     * Only hides the overlay; the save buttons keep their enabled state until the next opening.
     */
    private class CloseStillListener(private val parent: StillModeClickListener) : OnClickListener {
        override fun onClick(view: View) {
            ViewUtils.translateDownAndHide(parent.activity.findViewById<View>(R.id.capture_still_overlay))
        }
    }

    /**
     * Runs in GlobalScope on the main thread, so the sequence is not tied to the activity's
     * lifecycle. The reveal takes 600 + 1200 + 1200 = 3000 ms before the dismiss handler is
     * installed.
     */
    private fun showNuxOverlay(container: RelativeLayout) {
        // Reveals the overlay parts step by step; a touch afterwards dismisses it
        GlobalScope.launch(Dispatchers.Main) {
            // Swallows every touch during the reveal, so the overlay cannot be dismissed early and
            // nothing underneath reacts.
            container.setOnTouchListener(object: View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    return true
                }
            })
            // The real top menu and bottom bar are hidden while the overlay shows and restored on
            // dismissal.
            findViewById<LinearLayout>(R.id.top_menu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.bottom_bar).visibility = View.GONE

            container.visibility = View.VISIBLE
            delay(600)
            ViewUtils.fadeInSlow(container.findViewById(R.id.nux_editor_video_title))
            ViewUtils.fadeInSlow(container.findViewById(R.id.nux_editor_video_subtitle))
            delay(1200)
            ViewUtils.fadeInSlow(container.findViewById(R.id.nux_top_menu))
            ViewUtils.fadeInSlow(container.findViewById(R.id.nux_bottom_bar))
            delay(1200)
            ViewUtils.fadeInSlow(container.findViewById(R.id.nux_top_menu_labels))
            ViewUtils.fadeInSlow(container.findViewById(R.id.nux_bottom_menu_labels))
            // The first touch of any kind dismisses: it records one completion, fades the overlay
            // out, removes this listener so it runs once, and brings the menus back.
            container.setOnTouchListener(object: View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    NuxUtils.incrementCompletionCountEditorNux(this@VideoEditorActivity)
                    container.performClick()
                    ViewUtils.fadeOut(container)
                    container.setOnTouchListener(null)
                    findViewById<LinearLayout>(R.id.top_menu).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.bottom_bar).visibility = View.VISIBLE
                    return true
                }
            })
        }
    }
}
