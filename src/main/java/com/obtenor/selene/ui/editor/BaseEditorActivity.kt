/*
 * Hosts the shared screen for editing one media item and turns presenter callbacks into layout,
 * menu and overlay changes. onCreate attaches this activity to the presenter, reads the media UUID
 * from the intent, initializes the presenter once with the surface view and any resumed export
 * status, and wires the buttons to presenter calls. The presenter then calls back through the
 * EditorView methods to show or hide menus, the compass, the zoom scale and the export overlays.
 * Each configuration change rebuilds the layout, moving tool menus between a bottom row in
 * portrait and a 120dp end column in landscape. Subclasses supply the presenter, surface view,
 * media type and anchor view, and must call super from the methods marked CallSuper.
 */
package com.obtenor.selene.ui.editor

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.annotation.CallSuper
import android.view.Gravity
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.R
import com.obtenor.selene.core.FileDataSource
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.device.HapticManager
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.learn_more.LearnMoreItem
import com.obtenor.selene.model.mediaedits.MediaEdits
import com.obtenor.selene.nux.NuxUtils
import com.obtenor.selene.service.MediaExportService
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.ui.editor.controller.TuneController
import com.obtenor.selene.ui.editor.photo.PhotoEditorActivity
import com.obtenor.selene.ui.editor.video.VideoEditorActivity
import com.obtenor.selene.ui.nux.look.Simple360PhotoPresenter
import com.obtenor.selene.ui.nux.look.Simple360VideoPresenter
import com.obtenor.selene.ui.view.Simple360MediaTextureView
import com.obtenor.selene.ui.view.SimpleHDMediaTextureView
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.BitmapUtils
import com.obtenor.selene.util.ViewUtils
import kotlinx.android.synthetic.main.activity_editor.*
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Base for the photo and video editors. Checks against PhotoEditorActivity and VideoEditorActivity
 * choose per-type margins and the media type passed to the export dialog. Every layout change goes
 * through rearrangeEditTools, which reads the presenter's current edit state, so the presenter
 * must be able to answer getCurrentEditState before onCreate finishes.
 */
abstract class BaseEditorActivity(layoutId: Int) : BaseActivity(layoutId), EditorView {

    companion object {
        /**
         * Duration of the horizontal slide of the compass group when its target X changes in
         * showCompassThenHide.
         */
        val COMPASS_ANIMATION_DURATION = Time.initWithMillis(150)
        /**
         * Despite its name, this class uses it only as the delay before the compass group is
         * hidden after showCompassThenHide.
         */
        val TOP_MENU_HIDE_TIMEOUT = Time.initWithMillis(500)
        /**
         * Delay before the zoom snap scale is hidden after showZoomScaleThenHide pops it up.
         */
        val ZOOM_SCALE_HIDE_TIMEOUT = Time.initWithMillis(750);

        /**
         * Intent extra that holds the UUID of the media being edited. Without it onCreate finishes
         * the activity.
         */
        const val MEDIA_UUID_EXTRA = "MEDIA_UUID"
        /**
         * Optional intent extra holding a ViewUtils.ResumeExportData, present when the editor is
         * reopened while an export is running.
         */
        const val EXPORT_STATUS_EXTRA = "EXPORT_STATUS"

        /**
         * Alpha for the selected crop or tune button and its modified indicators. ALPHA_GREYEDOUT
         * is applied to every other one.
         */
        const val ALPHA_HIGHLIGHTED = 1f
        const val ALPHA_GREYEDOUT = 0.5f

        // This is the value from a scale of 0-100
        const val TUNE_SNAP_VALUE = 10

        /**
         * Bottom padding, in dp, of a tool menu laid out as a bottom row in portrait.
         */
        const val BOTTOM_PADDING_TOOL_MENU_DP = 31.0
    }

    /**
     * Kind of media this editor handles. The value strings are MIME wildcards. In this class the
     * enum picks the texts, the error button label and the preview view type.
     */
    enum class MediaMimeType(val value: String) {
        PHOTO("image/*"),
        VIDEO("video/*")
    }

    /**
     * Sealed so that subclasses cannot replace the handler that posts and cancels the compass and
     * zoom-scale hide runnables.
     */
    final override fun getMainThreadHandler(): Handler = super.getMainThreadHandler()

    /**
     * Supplied by the subclass. It is cast to BaseEditorPresenter<EditorView> in onCreate so this
     * activity can be attached as its view.
     */
    abstract val presenter : BaseEditorPresenter<*>
    /**
     * Passed to presenter.initialize, and asked to reset its pinch gesture when zoom mode resets.
     */
    abstract val editorSurfaceView : EditorSurfaceView
    abstract val mimeType : MediaMimeType
    /**
     * String resource id used as the subtitle of the out-of-storage dialog.
     */
    abstract val outOfStorageSubtitle : Int
    /**
     * In portrait, every tool menu is anchored ABOVE this view's id.
     */
    abstract val baseViewForBottomToolMenus : View

    /**
     * Makes requestInitialization call presenter.initialize at most once per activity instance.
     */
    private var hasInitializedPresenter = false

    /**
     * Created and enabled at the end of onCreate, then disabled in onDestroy.
     */
    private lateinit var orientationEventListener: OrientationEventListener

    /**
     * Export-complete preview players. showExportingCompletePreview sets them, onResume and
     * onPause forward foreground and background to them, and dismissSaveModal backgrounds and
     * clears both.
     */
    private var simpleHDVideoExportTexture: SimpleHDMediaTextureView? = null
    private var simple360VideoExportPresenter: Simple360VideoPresenter? = null

    /**
     * Last translationX given to the compass group. It starts null so the first
     * showCompassThenHide always animates.
     */
    private var lastCompassX: Float? = null
    /**
     * Last display rotation seen by the orientation listener. Only a change, or the first reading,
     * is forwarded to the presenter.
     */
    private var lastRotation: Int? = null

    /**
     * Set in onCreate from MEDIA_UUID_EXTRA. If it is null, onCreate, onResume and
     * requestInitialization finish the activity.
     */
    private var mediaUuid: String? = null

    /**
     * Set by limitUiTo180Mode. While true, showZoomScaleThenHide raises the top menu but never
     * pops up the zoom scale.
     */
    private var isIn180Mode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Slides this activity in. finish() plays the matching slide-out.
        overridePendingTransition(R.anim.activity_slide_in, 0)
        (presenter as BaseEditorPresenter<EditorView>).onTryToAddView(this)

        // With a UUID, the result is set to OK and carries the launching intent back. Without one,
        // the run block logs and finishes, but the rest of onCreate still runs and attaches
        // listeners.
        intent?.extras?.getString(MEDIA_UUID_EXTRA)?.let {
            mediaUuid = it
            setResult(Activity.RESULT_OK, intent)

            if (intent.hasExtra(EXPORT_STATUS_EXTRA)) {
                // Resuming a running export: show the exporting overlay first, then initialize the
                // presenter with that status. Then pass the same status to onNewExportNotification
                // so progress continues from where it was.
                val resumeData = intent.getSerializableExtra(EXPORT_STATUS_EXTRA) as ViewUtils.ResumeExportData
                // The completion callback is empty. The media type is VIDEO only when this
                // instance is a VideoEditorActivity and PHOTO otherwise.
                showExportingMediaDialog(resumeData.is360, resumeData.hasAudio,
                        if (this is VideoEditorActivity) Asset.MediaType.VIDEO else Asset.MediaType.PHOTO,
                        resumeData.outroOptions) { }
                requestInitialization(resumeData.exportStatus)
                presenter.onNewExportNotification(resumeData.exportStatus)
            } else {
                // A fresh open has no export status. The learn-more overlay takes priority over
                // the editor walkthrough, so at most one of them is shown here.
                requestInitialization(null)

                if (!checkCallToAction()) {
                    // If there is a call to action to show, we don't show the nux yet. If there isn't one,
                    // then we show it.
                    checkEditorNux()
                }
            }

            // Runs only when a UUID is present, so the tune bars get their range, colours and snap
            // listener only on that path.
            setUpTuneBar()
        } ?: run {
            logger.w("no uuid! finishing")
            finish()
        }

        // Lays out the menus for the starting orientation. It reads presenter state, so it runs
        // after the presenter has a view attached.
        rearrangeEditTools(resources.configuration)

        close_button.setOnClickListener { closeEditor() }
        front_back_mode_button.setOnClickListener { presenter.cycleFrontback() }

        show_edit_tools.setOnClickListener { presenter.goToEditToolsHome() }

        cancel_edits.setOnClickListener { presenter.cancelEdits() }
        submit_edits.setOnClickListener { presenter.submitEdits() }

        tune_button_horizontal.setOnClickListener { presenter.goToTuneTool() }
        tune_button_vertical.setOnClickListener { presenter.goToTuneTool() }

        tune_light_button_horizontal.setOnClickListener { presenter.setTuneMode(TuneController.TuneMode.LIGHT) }
        tune_light_button_vertical.setOnClickListener { presenter.setTuneMode(TuneController.TuneMode.LIGHT) }

        tune_contrast_button_horizontal.setOnClickListener { presenter.setTuneMode(TuneController.TuneMode.CONTRAST) }
        tune_contrast_button_vertical.setOnClickListener { presenter.setTuneMode(TuneController.TuneMode.CONTRAST) }

        tune_highlights_button_horizontal.setOnClickListener { presenter.setTuneMode(TuneController.TuneMode.HIGHLIGHTS) }
        tune_highlights_button_vertical.setOnClickListener { presenter.setTuneMode(TuneController.TuneMode.HIGHLIGHTS) }

        tune_shadows_button_horizontal.setOnClickListener { presenter.setTuneMode(TuneController.TuneMode.SHADOWS) }
        tune_shadows_button_vertical.setOnClickListener { presenter.setTuneMode(TuneController.TuneMode.SHADOWS) }

        tune_vibrance_button_horizontal.setOnClickListener { presenter.setTuneMode(TuneController.TuneMode.VIBRANCE) }
        tune_vibrance_button_vertical.setOnClickListener { presenter.setTuneMode(TuneController.TuneMode.VIBRANCE) }

        tune_tone_button_horizontal.setOnClickListener { presenter.setTuneMode(TuneController.TuneMode.TONE) }
        tune_tone_button_vertical.setOnClickListener { presenter.setTuneMode(TuneController.TuneMode.TONE) }

        tune_reset_button_horizontal.setOnClickListener { presenter.resetTune() }
        tune_reset_button_vertical.setOnClickListener { presenter.resetTune() }

        // The nudge buttons move the bar by one step. Because the shared listener ignores
        // fromUser, these programmatic changes also reach presenter.onTuneBarChanged and the snap
        // rule.
        nudge_up_vertical.setOnClickListener { tune_bar_vertical.progress += 1 }
        nudge_up_horizontal.setOnClickListener { tune_bar_horizontal.progress += 1 }

        nudge_down_vertical.setOnClickListener { tune_bar_vertical.progress -= 1 }
        nudge_down_horizontal.setOnClickListener { tune_bar_horizontal.progress -= 1 }

        crop_button_horizontal.setOnClickListener { presenter.goToCropTool() }
        crop_button_vertical.setOnClickListener { presenter.goToCropTool() }

        crop_portrait_button.setOnClickListener { presenter.setCrop(MediaEdits.CropEdit.PORTRAIT) }
        crop_square_button.setOnClickListener { presenter.setCrop(MediaEdits.CropEdit.SQUARE) }
        crop_native_button.setOnClickListener { presenter.setCrop(MediaEdits.CropEdit.NATIVE) }
        crop_wide_button.setOnClickListener { presenter.setCrop(MediaEdits.CropEdit.WIDE) }
        crop_cinema_button.setOnClickListener { presenter.setCrop(MediaEdits.CropEdit.CINEMA) }

        // Tapping the compass asks the presenter to restore the compass direction and logs an
        // event. The event is built in an async block handed to Analytics.log.
        compass_group.setOnClickListener {
            presenter.restoreCompass()
            Analytics.log(async { buildCompassTappedEvent() })
        }

        look_here.setOnClickListener {
            onLookHereButtonPressed()
        }

        // The raw degrees are ignored. Each callback reads the display rotation (a
        // Surface.ROTATION_* value) and forwards it only when it differs from lastRotation. The
        // first callback always forwards, because lastRotation starts null.
        orientationEventListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(unusedOrientationVal: Int) {
                val rotation = windowManager.defaultDisplay.rotation
                if (lastRotation == null || rotation != lastRotation) {
                    presenter.onDeviceRotated(this@BaseEditorActivity, rotation)
                }

                lastRotation = rotation
            }
        }.apply { enable() }
    }

    /**
     * Hook for the look-here button. The base does nothing, so subclasses override it to act.
     */
    open fun onLookHereButtonPressed() {}

    /**
     * Each resume re-enters immersive mode and re-registers with the presenter under the current
     * UUID. Without a UUID it finishes. Any export preview player resumes playback state.
     */
    override fun onResume() {
        super.onResume()
        // Passes an empty callback, so the only visible effect is re-applying immersive mode
        // whenever the fullscreen flag gets cleared.
        requestImmersiveMode({})

        mediaUuid?.let {
            presenter.onViewResumed(this, it)
        } ?: run {
            logger.w("mediaUuid is null, shouldn't be here, finishing")
            finish()
        }

        simple360VideoExportPresenter?.onViewForegrounded()
        simpleHDVideoExportTexture?.onViewForegrounded()
    }

    /**
     * Initializes the presenter once with the UUID, the surface view and the optional export
     * status. Later calls are ignored while hasInitializedPresenter is true. Without a UUID it
     * finishes instead.
     */
    private fun requestInitialization(exportStatus: MediaExportService.ExportStatus?) {
        mediaUuid?.let {
            if (!hasInitializedPresenter) {
                hasInitializedPresenter = true
                presenter.initialize(it, editorSurfaceView, exportStatus)
            }
        } ?: run {
            logger.w("mediaUuid is null, shouldn't be here, finishing")
            finish()
        }
    }

    /**
     * Applies portrait or landscape placement to the labels, the top menu, the home menu, the crop
     * menu, the tune menu and, while editing, the state modal label. It runs from onCreate and
     * from every onConfigurationChanged, and subclasses may override it to arrange their own menus
     * too.
     */
    protected open fun rearrangeEditTools(newConfig: Configuration) {
        // If orientation is portrait
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            // Edit tools label is showed or hidden according to the edit state
            if (presenter.getCurrentEditState() == BaseEditorPresenter.EditState.TUNE) {
                // Only the label for the current state is made visible here. The other label is
                // not hidden on this path.
                tune_tools_label.visibility = View.VISIBLE
            } else {
                edit_tools_label.visibility = View.VISIBLE
            }

            // Top menu is set up to full width
            edit_tools_top_menu.layoutParams = (edit_tools_top_menu.layoutParams
                    as RelativeLayout.LayoutParams).apply {
                this.width = RelativeLayout.LayoutParams.MATCH_PARENT
                this.removeRule(RelativeLayout.ALIGN_PARENT_END)
            }

            // Edit tools home bottom menu, crop menu and tune menu are set up
            rearrangeEditToolsHomeToPortrait()
            rearrangeToolMenuToPortrait(crop_tool_menu)
            rearrangeTuneToolsMenuToPortrait()

            // While editing, the state modal label margins keep it on the media preview's viewport
            if (presenter.isEditing()) {
                (state_modal_label.layoutParams as RelativeLayout.LayoutParams).apply {
                    this.marginEnd = 0
                    // Portrait margins: 74dp on top, and 110dp at the bottom for photos or 174dp
                    // for video. These are the same values reduceMediaViewportSize applies.
                    this.topMargin = Metrics.dpToPxRounded(74f)
                    if (this@BaseEditorActivity is PhotoEditorActivity) {
                        this.bottomMargin = Metrics.dpToPxRounded(110f)
                    } else {
                        this.bottomMargin = Metrics.dpToPxRounded(174f)
                    }
                    state_modal_label.layoutParams = this
                }
            }

            // If orientation is landscape
        } else {

            // Edit tools labels are hidden
            edit_tools_label.visibility = View.GONE
            tune_tools_label.visibility = View.GONE

            // Top menu is set up to 120dp width and aligned to the parent end
            edit_tools_top_menu.layoutParams = (edit_tools_top_menu.layoutParams
                    as RelativeLayout.LayoutParams).apply {
                // 120dp wide and aligned to the end, the same width as the landscape tool column
                // placed below it.
                this.width = Metrics.dpToPx(120f).toInt()
                this.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
            }

            // Edit tools home bottom menu, crop menu and tune menu are set up
            rearrangeEditToolsHomeToLandscape()
            rearrangeToolMenuToLandscape(crop_tool_menu)
            rearrangeTuneToolsMenuToLandscape()

            // While editing, the state modal label margins keep it on the media preview's viewport
            if (presenter.isEditing()) {
                (state_modal_label.layoutParams as RelativeLayout.LayoutParams).apply {
                    // Landscape keeps the label clear of the 120dp tool column at the end. The
                    // bottom margin is 0 for photos or 64dp for video.
                    this.marginEnd = Metrics.dpToPxRounded(120f)
                    this.topMargin = 0
                    if (this@BaseEditorActivity is PhotoEditorActivity) {
                        this.bottomMargin = 0
                    } else {
                        this.bottomMargin = Metrics.dpToPxRounded(64f)
                    }
                    state_modal_label.layoutParams = this
                }
            }
        }
    }

    /**
     * The home menu has a horizontal form for portrait and a vertical form for landscape. The one
     * for the other orientation is always hidden, and the matching one shows only in the
     * EDIT_TOOLS_HOME state.
     */
    private fun rearrangeEditToolsHomeToPortrait() {
        edit_tools_bottom_menu_vertical.visibility = View.GONE
        edit_tools_bottom_menu_horizontal.visibility =
                if (presenter.getCurrentEditState() == BaseEditorPresenter.EditState.EDIT_TOOLS_HOME) View.VISIBLE else View.GONE
    }

    private fun rearrangeEditToolsHomeToLandscape() {
        edit_tools_bottom_menu_horizontal.visibility = View.GONE
        edit_tools_bottom_menu_vertical.visibility =
                if (presenter.getCurrentEditState() == BaseEditorPresenter.EditState.EDIT_TOOLS_HOME) View.VISIBLE else View.GONE
    }

    /**
     * Turns a tool menu into a full-width row along the bottom. Children get zero width on the
     * main axis and sit at the bottom, and each text button's icon moves to the top. The menu is
     * then anchored above baseViewForBottomToolMenus.
     */
    protected fun rearrangeToolMenuToPortrait(toolMenu: LinearLayout) {
        toolMenu.setPadding(0,0,0,0)
        // Children are collected once so the same list drives both the layout pass and the icon
        // pass.
        val children = (0 until toolMenu.childCount).map { toolMenu.getChildAt(it) }
        children.forEach {
            (it.layoutParams as LinearLayout.LayoutParams).apply {
                this.width = 0
                this.height = ViewGroup.LayoutParams.WRAP_CONTENT
                this.gravity = Gravity.BOTTOM
                it.layoutParams = this
            }
        }

        children.filter { it is TextView }.forEach {
            val textView: TextView = (it as TextView)
            // Takes the first non-null compound drawable, whichever side it was on, and puts it on
            // top. A text view with no icon ends up with all four sides null.
            val drawable = textView.compoundDrawables.firstOrNull { it != null }
            textView.setCompoundDrawables(null, drawable, null, null)
        }

        toolMenu.setPadding(
            Metrics.dpToPxRounded(20f),
            0,
            Metrics.dpToPxRounded(20f),
            Metrics.dpToPxRounded(BOTTOM_PADDING_TOOL_MENU_DP)
        )

        toolMenu.orientation = LinearLayout.HORIZONTAL

        // Row height comes from the editor_tool_bottom_height dimension and is rounded to whole
        // pixels, for example 72.6px becomes 73.
        val height = resources.getDimension(R.dimen.editor_tool_bottom_height)

        (toolMenu.layoutParams as RelativeLayout.LayoutParams).apply {
            this.width = RelativeLayout.LayoutParams.MATCH_PARENT
            this.height = Math.round(height)
            // Landscape placement adds ALIGN_PARENT_END and BELOW. Both are removed here so the
            // row can span the width above the anchor view.
            this.removeRule(RelativeLayout.ALIGN_PARENT_END)
            this.removeRule(RelativeLayout.BELOW)
            this.addRule(RelativeLayout.ABOVE, baseViewForBottomToolMenus.id)
            toolMenu.layoutParams = this
        }
    }

    /**
     * The reverse of rearrangeToolMenuToPortrait. The menu becomes a vertical 120dp column at the
     * end, below the top menu. Children get zero height and are centred, and icons move to the
     * start side.
     */
    protected fun rearrangeToolMenuToLandscape(toolMenu: LinearLayout) {
        val children = (0 until toolMenu.childCount).map { toolMenu.getChildAt(it) }
        children.forEach {
            (it.layoutParams as LinearLayout.LayoutParams).apply {
                this.width = ViewGroup.LayoutParams.WRAP_CONTENT
                this.height = 0
                this.gravity = Gravity.CENTER
                it.layoutParams = this
            }
        }

        children.filter { it is TextView }.forEach {
            val textView: TextView = (it as TextView)
            val drawable = textView.compoundDrawables.firstOrNull { it != null }
            textView.setCompoundDrawables(drawable, null, null, null)
        }

        toolMenu.setPadding(0, 0, 0, 0)

        toolMenu.orientation = LinearLayout.VERTICAL

        (toolMenu.layoutParams as RelativeLayout.LayoutParams).apply {
            this.width = Metrics.dpToPx(120f).toInt()
            this.height = RelativeLayout.LayoutParams.MATCH_PARENT
            // Removes the portrait ABOVE rule so the column can run from below the top menu down
            // the full height.
            this.removeRule(RelativeLayout.ABOVE)
            this.addRule(RelativeLayout.BELOW, edit_tools_top_menu.id)
            this.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
            toolMenu.layoutParams = this
        }
    }

    /**
     * Shows the horizontal tune menu only in the TUNE state. It also copies the vertical bar's
     * value so the visible bar keeps the current position. The copy goes through the shared
     * listener like any progress change.
     */
    private fun rearrangeTuneToolsMenuToPortrait() {
        tune_tool_menu_vertical.visibility = View.GONE
        tune_tool_menu_horizontal.visibility =
                if (presenter.getCurrentEditState() == BaseEditorPresenter.EditState.TUNE) View.VISIBLE else View.GONE

        tune_bar_horizontal.progress = tune_bar_vertical.progress

        // Container visibility is switched only in TUNE. Outside it, both containers keep whatever
        // state hideTuneToolsMenu left them in.
        if (presenter.getCurrentEditState() == BaseEditorPresenter.EditState.TUNE) {
            tune_bar_vertical_container.visibility = View.GONE
            tune_bar_horizontal_container.visibility = View.VISIBLE
        }
    }

    /**
     * Mirror of the portrait case: the landscape bar takes the horizontal bar's value and becomes
     * the visible one while in TUNE.
     */
    private fun rearrangeTuneToolsMenuToLandscape() {
        tune_tool_menu_horizontal.visibility = View.GONE
        tune_tool_menu_vertical.visibility =
                if (presenter.getCurrentEditState() == BaseEditorPresenter.EditState.TUNE) View.VISIBLE else View.GONE

        tune_bar_vertical.progress = tune_bar_horizontal.progress

        if (presenter.getCurrentEditState() == BaseEditorPresenter.EditState.TUNE) {
            tune_bar_horizontal_container.visibility = View.GONE
            tune_bar_vertical_container.visibility = View.VISIBLE
        }
    }

    /**
     * Both bars use a 0..100 range with 50 as the neutral middle, and are tinted white. They share
     * one listener instance, so its lastValue is common to both bars.
     */
    private fun setUpTuneBar() {
        tune_bar_horizontal.progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tune_bar_horizontal.thumb.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tune_bar_horizontal.max = 100
        tune_bar_horizontal.progress = 50
        tune_bar_vertical.progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tune_bar_vertical.thumb.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tune_bar_vertical.max = 100
        tune_bar_vertical.progress = 50

        val tunerListener = object : SeekBar.OnSeekBarChangeListener {

            // Progress before the current drag. Starting at exactly 50 matches neither snap case,
            // so the first move away from the middle is never snapped.
            private var lastValue = 50

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, unusedFromUser : Boolean) {
                // We snap to the middle of the tuner bar
                if (50 <= progress && progress <= 50 + TUNE_SNAP_VALUE && lastValue < 50 ||
                    50 - TUNE_SNAP_VALUE <= progress && progress <= 50 && lastValue > 50) {
                    seekBar.progress = 50
                    presenter.onTuneBarChanged(50)
                    // Returns before lastValue is updated, which keeps the bar held at the middle
                    // until the drag leaves the snap band.
                    return
                }

                presenter.onTuneBarChanged(progress)
                lastValue = progress
            }

            // Each new touch takes the bar's current value as the starting point, so snapping
            // depends on which side of the middle the drag begins.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                lastValue = seekBar.progress
            }

            override fun onStopTrackingTouch(unusedArg: SeekBar) {}

        }
        tune_bar_horizontal.setOnSeekBarChangeListener(tunerListener)
        tune_bar_vertical.setOnSeekBarChangeListener(tunerListener)
    }

    /**
     * Re-lays out the menus for the new orientation, then tells the presenter. The activity
     * handles this change itself instead of being recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        rearrangeEditTools(newConfig)

        presenter.onOrientationChanged(newConfig.orientation)
    }

    /**
     * The presenter gets the first chance to handle back, for example to leave a tool.
     */
    override fun onBackPressed() {
        if (!presenter.onBackButtonPressed()) {
            // The presenter didn't handle the back press, so the editor is closed
            closeEditor()
        }
    }

    /**
     * The presenter and any preview player are paused before the platform's onPause runs.
     */
    override fun onPause() {
        presenter.onViewPaused()
        simple360VideoExportPresenter?.onViewBackgrounded()
        simpleHDVideoExportTexture?.onViewBackgrounded()
        super.onPause()
    }

    /**
     * Stops sensor callbacks before detaching from the presenter, so no rotation reaches a
     * presenter without a view.
     */
    override fun onDestroy() {
        orientationEventListener.disable()
        presenter.onTryToRemoveView()
        super.onDestroy()
    }

    /**
     * Applies the fade-in and slide-out transition on every finish, including the early finishes
     * for a missing UUID.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.fade_in, R.anim.activity_slide_out)
    }

    /**
     * Returns true and shows the learn-more overlay when a cached item exists for this UUID.
     * Otherwise it returns false so onCreate shows the editor walkthrough instead.
     */
    private fun checkCallToAction(): Boolean {
        if (mediaUuid != null) {
            LearnMoreItem.getLearnMoreItemFromCache(this, mediaUuid!!)?.let { call_to_action ->
                val icon: ImageView = learn_more_editor_overlay.findViewById(R.id.learn_more_icon)
                val title: TextView = learn_more_editor_overlay.findViewById(R.id.learn_more_title)
                title.text = call_to_action.call_to_action_title
                val subtitle: TextView = learn_more_editor_overlay.findViewById(R.id.learn_more_subtitle)
                subtitle.text = call_to_action.call_to_action_subtitle
                // The overlay consumes every touch so the editor underneath cannot be used while
                // it is shown.
                learn_more_editor_overlay.setOnTouchListener { _, _ -> true }
                learn_more_editor_overlay.visibility = View.VISIBLE

                // Loading runs in a coroutine launched from this activity. The overlay is already
                // visible with its title and subtitle before the load finishes.
                launch {
                    loadCallToAction(this, this@BaseEditorActivity,
                        call_to_action,
                        icon,
                        title,
                        subtitle)
                }

                return true
            }
        }

        return false
    }

    /**
     * Called only when the editor walkthrough has not been completed yet.
     */
    abstract fun showNuxOverlay()

    private fun checkEditorNux() {
        if (!NuxUtils.hasCompletedEditorNux(this)) {
            showNuxOverlay()
        }
    }

    /**
     * Applies immersive mode now and re-applies it each time the system reports the fullscreen
     * flag cleared. Any other visibility change calls the callback. The listener is replaced on
     * every call, and onResume calls this each time.
     */
    private fun requestImmersiveMode(callback: () -> Unit) {
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                ViewUtils.setImmersiveMode(window)
            } else {
                callback()
            }
        }

        ViewUtils.setImmersiveMode(window)
    }

    /**
     * Logs an exit event, built asynchronously, then finishes with the slide-out transition. It is
     * used by the close button and by back presses the presenter does not handle.
     */
    override fun closeEditor() {
        Analytics.log(async { buildMediaViewExitEvent() })

        finish()
    }

    override fun animateTopMenuUp() {
        ViewUtils.translateUpAndHide(top_menu)
    }

    override fun animateTopMenuBackDown() {
        ViewUtils.translateDownAndShow(top_menu)
    }

    override fun animateBottomMenuDown() {
        ViewUtils.translateDownAndHide(bottom_bar)
    }

    /**
     * After showing the bottom bar, any pending delayed hides are cancelled and re-posted with no
     * delay, so the compass and zoom scale hide on the next loop pass instead of after their
     * timeouts.
     */
    override fun animateBottomMenuBackUp() {
        ViewUtils.translateUpAndShow(bottom_bar)

        mainThreadHandler.removeCallbacks(hideCompassRunnable)
        mainThreadHandler.removeCallbacks(hideZoomScaleRunnable)
        mainThreadHandler.post(hideCompassRunnable)
        mainThreadHandler.post(hideZoomScaleRunnable)
    }

    /**
     * In tiny planet view both compass parts are hidden. Otherwise the field of view and view
     * angle (in radians) are passed to the compass widget.
     */
    override fun updateCompass(viewAngleRads: Float, fov: Double, isTinyPlanet: Boolean) {
        if (isTinyPlanet) {
            compass.visibility = View.GONE
            compass_base.visibility = View.GONE
        } else {
            compass.visibility = View.VISIBLE
            compass_base.visibility = View.VISIBLE
            compass.setFOV(fov)
            compass.setAngle(viewAngleRads)
        }
    }

    /**
     * Declared as fields so the same instances can be cancelled with removeCallbacks and posted
     * again.
     */
    private val hideCompassRunnable = Runnable {
        ViewUtils.implode(compass_group_container)
    }

    private val hideZoomScaleRunnable = Runnable {
        ViewUtils.implodeInvisible(zoom_snap_scale)
    }

    /**
     * Pops up the compass group and moves it horizontally toward the given region centre. It then
     * hides the group 500ms after the latest call, because each call cancels the previous pending
     * hide.
     */
    override fun showCompassThenHide(regionCenterX: Int, frontbackMode: Int) {
        ViewUtils.popUp(compass_group_container) {
            val compassxCoord: Float

            // Only translate the view in landscape for frontback modes 3 and 4
            if (isInAnyLandscape() && (frontbackMode == 3 || frontbackMode == 4)) {
                // Offset of the region center from the screen center, centered on the compass
                val screencenterX = Metrics.getDisplayWidth() / 2f
                val centerOfRegionToScreencenterDiffX = regionCenterX - screencenterX
                val halfCompassWidth = compass_group_container.width / 2f
                // For example, with a 1920px display the centre is 960. A region centre at 1440
                // gives an offset of 480, and a 120px wide group gives a translation of 480 - 60 =
                // 420.
                compassxCoord = centerOfRegionToScreencenterDiffX - halfCompassWidth
            } else {
                compassxCoord = 0f
            }

            // lastCompassX starts as null, so the first call always animates. Later calls animate
            // only when the target changes.
            if (lastCompassX != compassxCoord) {
                compass_group_container.animate()
                        .setDuration(COMPASS_ANIMATION_DURATION.millis())
                        .translationX(compassxCoord)
                        .start()
                lastCompassX = compassxCoord;
            }
        }

        mainThreadHandler.removeCallbacks(hideCompassRunnable)
        mainThreadHandler.postDelayed(hideCompassRunnable, TOP_MENU_HIDE_TIMEOUT.millis())
    }

    /**
     * Always raises the top menu. Outside 180 mode it also pops up the zoom scale and restarts its
     * 750ms hide timer.
     */
    private fun showZoomScaleThenHide() {
        animateTopMenuUp()

        if (!isIn180Mode) {
            ViewUtils.popUp(zoom_snap_scale)
            mainThreadHandler.removeCallbacks(hideZoomScaleRunnable)
            mainThreadHandler.postDelayed(hideZoomScaleRunnable, ZOOM_SCALE_HIDE_TIMEOUT.millis())
        }
    }

    /**
     * Turns the exporting overlay into an error state. It shows the error image, hides cancel,
     * fills the ring to max, and offers a return button that dismisses the save modal for the
     * presenter's UUID. The title string is the video error text for both media types.
     */
    override fun showErrorExportingMedia() {
        export_title.setText(R.string.error_saving_video)
        export_subtitle.setText(R.string.please_try_again)

        export_complete_image.visibility = View.VISIBLE
        export_complete_image.setImageResource(R.drawable.export_error)

        export_cancel.visibility = View.INVISIBLE

        val myMimeType = mimeType

        return_to_media_on_error.visibility = View.VISIBLE
        return_to_media_on_error.setText(when (myMimeType) {
            MediaMimeType.VIDEO-> R.string.return_to_video
            MediaMimeType.PHOTO -> R.string.return_to_photo
        })
        return_to_media_on_error.setOnClickListener {
            dismissSaveModal(presenter.getUUIDString())
        }

        export_progress.setProgress(export_progress.max)
    }

    override fun showOutOfStorageExportError() {
        // Reads the dialog property once so the button lambdas dismiss the same instance that was
        // configured.
        val dialog = immersiveRyloDialog
        dialog.setHeaderIcon(R.drawable.icon_phone, true)
                .setTitle(R.string.phone_storage_low)
                .setSubtitle(outOfStorageSubtitle)
                .setBlackButton(R.string.close) { dialog.dismiss() }
                .show()
    }

    /**
     * Closes both export overlays and removes the preview views. It also backgrounds and drops any
     * preview player, clears the export notification for the asset, then tells the presenter the
     * export has finished.
     */
    override fun dismissSaveModal(assetUUID: String) {
        exporting_overlay.visibility = View.GONE
        export_complete_overlay.visibility = View.GONE
        export_preview_container.removeAllViews()
        simple360VideoExportPresenter?.onViewBackgrounded()
        simpleHDVideoExportTexture?.onViewBackgrounded()
        simple360VideoExportPresenter = null
        simpleHDVideoExportTexture = null

        MediaExportService.dismissNotificationForAssetUUID(this, assetUUID)

        presenter.onFinishingExport()
    }

    /**
     * Unlike dismissSaveModal, this leaves the preview container and players untouched and does
     * not notify the presenter.
     */
    override fun onExportingMediaCancelled(assetUUID: String) {
        exporting_overlay.visibility = View.GONE
        export_complete_overlay.visibility = View.GONE

        MediaExportService.dismissNotificationForAssetUUID(this, assetUUID)
    }

    override fun getOrientation() : Int {
        return resources.configuration.orientation
    }

    /**
     * Normal landscape is display rotation 90 degrees and reverse landscape is 270. Rotation 0 or
     * 180 counts as neither.
     */
    override fun isInNormalLandscape() = windowManager.defaultDisplay.rotation == Surface.ROTATION_90

    override fun isInReverseLandscape() = windowManager.defaultDisplay.rotation == Surface.ROTATION_270

    fun isInAnyLandscape() = isInNormalLandscape() || isInReverseLandscape()

    /**
     * Freezes the current orientation. Portrait locks to portrait, rotation 90 locks landscape and
     * rotation 270 locks reverse landscape. Any other rotation while the configuration reports
     * landscape leaves the requested orientation unchanged.
     */
    override fun lockOrientation() {
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        else {
            val rotation = windowManager.defaultDisplay.rotation
            when (rotation) {
                Surface.ROTATION_90 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_270 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }
        }
    }

    /**
     * Requests portrait only when not already portrait, so no new orientation is requested when it
     * already matches.
     */
    override fun lockPortrait() {
        if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun lockLandscape() {
        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Hands orientation back to the sensor. This undoes lockOrientation, lockPortrait and
     * lockLandscape.
     */
    override fun unlockOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    override fun requestAspectRatio(aspectRatio: Double, animated: Boolean) {
        presenter.setAspectRatio(aspectRatio, animated);
    }

    override fun resetZoomModePinchGesture() {
        editorSurfaceView.resetZoomModePinchGesture();
    }

    /**
     * Vibrates for 50ms on every zoom snap. When not editing, it also shows the scale and slides
     * its index marker to the slot for the level.
     */
    override fun onAnimateZoomModeSnapped(zoomLevel: BaseEditorPresenter.ZoomLevel) {
        HapticManager.vibrate(this, 50);

        if (!presenter.isEditing()) {
            // If editing, don't show this view
            showZoomScaleThenHide()

            // The scale is split into five slots by width. For example, a 500px wide scale gives
            // 100px slots, so level ordinal 2 moves the marker to translationX 200.
            val snapSize = (zoom_snap_scale.width / 5.0).toInt()

            zoom_snap_scale_index.layoutParams.width = snapSize
            // Reassigning the mutated params makes the view pick up the new width.
            zoom_snap_scale_index.layoutParams = zoom_snap_scale_index.layoutParams
            zoom_snap_scale_index.animate().setDuration(100).translationX(zoomLevel.ordinal * snapSize.toFloat()).start();
        }
    }

    override fun animateEditToolsTopMenuUp() {
        ViewUtils.translateUpAndHide(edit_tools_top_menu)
    }

    override fun animateEditToolsMenuBackDown() {
        ViewUtils.translateDownAndShow(edit_tools_top_menu)
    }

    /**
     * Switches the label to the home menu, fading in the vertical menu in landscape or the
     * horizontal one in portrait. The label is made visible only in portrait.
     */
    override fun showEditToolsBottomMenu() {
        tune_tools_label.visibility = View.GONE
        if (!isInAnyLandscape()) {
            edit_tools_label.visibility = View.VISIBLE
        }
        edit_tools_label.setText(R.string.edit)
        if (isInAnyLandscape()) {
            ViewUtils.fadeIn(edit_tools_bottom_menu_vertical)
        } else {
            ViewUtils.fadeIn(edit_tools_bottom_menu_horizontal)
        }
    }

    override fun hideEditToolsBottomMenu() {
        ViewUtils.fadeOut(edit_tools_bottom_menu_horizontal)
        ViewUtils.fadeOut(edit_tools_bottom_menu_vertical)
    }

    /**
     * Subclasses overriding this must call super so the mask still becomes visible.
     */
    @CallSuper
    override fun showEditToolsMenuMask() {
        edit_tools_menu_mask.visibility = View.VISIBLE
    }

    override fun hideEditToolsMenuMask() {
        edit_tools_menu_mask.visibility = View.GONE
    }

    /**
     * Shrinks the area the state modal label covers while editing, using the same margins as
     * rearrangeEditTools for the current orientation. In portrait it sets only the top and bottom
     * margins.
     */
    override fun reduceMediaViewportSize() {
        (state_modal_label.layoutParams as RelativeLayout.LayoutParams).apply {
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.topMargin = Metrics.dpToPxRounded(74f)
                if (this@BaseEditorActivity is PhotoEditorActivity) {
                    this.bottomMargin = Metrics.dpToPxRounded(110f)
                } else {
                    this.bottomMargin = Metrics.dpToPxRounded(174f)
                }
            } else {
                if (this@BaseEditorActivity is PhotoEditorActivity) {
                    this.bottomMargin = 0
                } else {
                    this.bottomMargin = Metrics.dpToPxRounded(64f)
                }
                this.marginEnd = Metrics.dpToPxRounded(120f)
            }
            state_modal_label.layoutParams = this
        }
    }

    /**
     * Clears all three margins so the label covers the full media area again.
     */
    override fun restablishMediaViewportSize() {
        (state_modal_label.layoutParams as RelativeLayout.LayoutParams).apply {
            this.topMargin = 0
            this.bottomMargin = 0
            this.marginEnd = 0
            state_modal_label.layoutParams = this
        }
    }

    override fun showCropToolsMenu(cropEdit: MediaEdits.CropEdit) {
        edit_tools_label.setText(R.string.crop)
        // The selected crop is highlighted only after the fade-in completes.
        ViewUtils.fadeIn(crop_tool_menu) { highlightCrop(cropEdit) }
    }

    override fun hideCropToolsMenu() {
        ViewUtils.fadeOut(crop_tool_menu)
    }

    override fun enableNativeCrop() {
        crop_native_button.visibility = View.VISIBLE
    }

    /**
     * Greys out all crop buttons, then restores full alpha on the one for the crop. If NATIVE is
     * chosen while the native button is hidden, the wide button is highlighted in landscape and
     * the portrait button in portrait.
     */
    override fun highlightCrop(crop: MediaEdits.CropEdit) {
        greyOutCropButtons()

        when (crop) {
            MediaEdits.CropEdit.PORTRAIT -> crop_portrait_button
            MediaEdits.CropEdit.SQUARE -> crop_square_button
            MediaEdits.CropEdit.NATIVE -> {
                if (crop_native_button.visibility == View.VISIBLE) {
                    crop_native_button
                } else {
                    if (isInAnyLandscape()) {
                        crop_wide_button
                    } else {
                        crop_portrait_button
                    }
                }
            }
            MediaEdits.CropEdit.WIDE -> crop_wide_button
            MediaEdits.CropEdit.CINEMA -> crop_cinema_button
        }.alpha = ALPHA_HIGHLIGHTED
    }

    private fun greyOutCropButtons() {
        crop_portrait_button.alpha = ALPHA_GREYEDOUT
        crop_square_button.alpha = ALPHA_GREYEDOUT
        crop_native_button.alpha = ALPHA_GREYEDOUT
        crop_wide_button.alpha = ALPHA_GREYEDOUT
        crop_cinema_button.alpha = ALPHA_GREYEDOUT
    }

    override fun showCropModifiedIndicator() {
        crop_modified_indicator_horizontal.visibility = View.VISIBLE
        crop_modified_indicator_vertical.visibility = View.VISIBLE
    }

    override fun hideCropModifiedIndicator() {
        crop_modified_indicator_horizontal.visibility = View.GONE
        crop_modified_indicator_vertical.visibility = View.GONE
    }

    /**
     * Hides the home label, shows the tune label only in portrait, then fades in the tune menu and
     * tune bar that match the current landscape or portrait state.
     */
    override fun showTuneToolsMenu() {
        edit_tools_label.visibility = View.GONE
        if (!isInAnyLandscape()) {
            tune_tools_label.visibility = View.VISIBLE
        }
        edit_tools_label.setText(R.string.tune)
        if (isInAnyLandscape()) {
            ViewUtils.fadeIn(tune_tool_menu_vertical)
        } else {
            ViewUtils.fadeIn(tune_tool_menu_horizontal)
        }
        if (isInAnyLandscape()) {
            ViewUtils.fadeIn(tune_bar_vertical_container)
        } else {
            ViewUtils.fadeIn(tune_bar_horizontal_container)
        }
    }

    override fun hideTuneToolsMenu() {
        ViewUtils.fadeOut(tune_tool_menu_horizontal)
        ViewUtils.fadeOut(tune_tool_menu_vertical)
        ViewUtils.fadeOut(tune_bar_horizontal_container)
        ViewUtils.fadeOut(tune_bar_vertical_container)
    }

    /**
     * Greys out every tune button and indicator, then highlights both orientations' button and
     * modified indicator for the mode, and shows the mode's title. SHARPENING throws
     * NotImplementedError, so callers must not pass it here.
     */
    override fun highlightTune(tuneMode: TuneController.TuneMode) {
        greyOutTuneButtons()

        when (tuneMode) {
            TuneController.TuneMode.LIGHT -> listOf(tune_light_button_horizontal, tune_light_button_vertical,
                light_modified_indicator_horizontal, light_modified_indicator_vertical)
            TuneController.TuneMode.CONTRAST -> listOf(tune_contrast_button_horizontal, tune_contrast_button_vertical,
                contrast_modified_indicator_horizontal, contrast_modified_indicator_vertical)
            TuneController.TuneMode.HIGHLIGHTS -> listOf(tune_highlights_button_horizontal, tune_highlights_button_vertical,
                highlights_modified_indicator_horizontal, highlights_modified_indicator_vertical)
            TuneController.TuneMode.SHADOWS -> listOf(tune_shadows_button_horizontal, tune_shadows_button_vertical,
                shadows_modified_indicator_horizontal, shadows_modified_indicator_vertical)
            TuneController.TuneMode.VIBRANCE -> listOf(tune_vibrance_button_horizontal, tune_vibrance_button_vertical,
                vibrance_modified_indicator_horizontal, vibrance_modified_indicator_vertical)
            TuneController.TuneMode.TONE -> listOf(tune_tone_button_horizontal, tune_tone_button_vertical,
                tone_modified_indicator_horizontal, tone_modified_indicator_vertical)
            TuneController.TuneMode.SHARPENING -> {
                throw NotImplementedError()
            }
        }.forEach { it.alpha = ALPHA_HIGHLIGHTED }

        tune_tools_label_subtitle.setText(tuneMode.titleRes)
    }

    /**
     * Covers both orientations of every mode's button and indicator, plus the reset buttons. The
     * reset buttons are never highlighted again by highlightTune.
     */
    private fun greyOutTuneButtons() {
        tune_light_button_horizontal.alpha = ALPHA_GREYEDOUT
        tune_light_button_vertical.alpha = ALPHA_GREYEDOUT
        light_modified_indicator_horizontal.alpha = ALPHA_GREYEDOUT
        light_modified_indicator_vertical.alpha = ALPHA_GREYEDOUT

        tune_contrast_button_horizontal.alpha = ALPHA_GREYEDOUT
        tune_contrast_button_vertical.alpha = ALPHA_GREYEDOUT
        contrast_modified_indicator_horizontal.alpha = ALPHA_GREYEDOUT
        contrast_modified_indicator_vertical.alpha = ALPHA_GREYEDOUT

        tune_highlights_button_horizontal.alpha = ALPHA_GREYEDOUT
        tune_highlights_button_vertical.alpha = ALPHA_GREYEDOUT
        highlights_modified_indicator_horizontal.alpha = ALPHA_GREYEDOUT
        highlights_modified_indicator_vertical.alpha = ALPHA_GREYEDOUT

        tune_shadows_button_horizontal.alpha = ALPHA_GREYEDOUT
        tune_shadows_button_vertical.alpha = ALPHA_GREYEDOUT
        shadows_modified_indicator_horizontal.alpha = ALPHA_GREYEDOUT
        shadows_modified_indicator_vertical.alpha = ALPHA_GREYEDOUT

        tune_vibrance_button_horizontal.alpha = ALPHA_GREYEDOUT
        tune_vibrance_button_vertical.alpha = ALPHA_GREYEDOUT
        vibrance_modified_indicator_horizontal.alpha = ALPHA_GREYEDOUT
        vibrance_modified_indicator_vertical.alpha = ALPHA_GREYEDOUT

        tune_tone_button_horizontal.alpha = ALPHA_GREYEDOUT
        tune_tone_button_vertical.alpha = ALPHA_GREYEDOUT
        tone_modified_indicator_horizontal.alpha = ALPHA_GREYEDOUT
        tone_modified_indicator_vertical.alpha = ALPHA_GREYEDOUT

        tune_reset_button_horizontal.alpha = ALPHA_GREYEDOUT
        tune_reset_button_vertical.alpha = ALPHA_GREYEDOUT
    }

    /**
     * Sets both bars so either orientation shows the same value. Each change also passes through
     * the shared snap listener and on to presenter.onTuneBarChanged.
     */
    override fun setTuneProgress(percentageValue: Int) {
        tune_bar_horizontal.progress = percentageValue
        tune_bar_vertical.progress = percentageValue
    }

    override fun showTuneModifiedIndicator() {
        tune_modified_indicator_horizontal.visibility = View.VISIBLE
        tune_modified_indicator_vertical.visibility = View.VISIBLE
    }

    override fun hideTuneModifiedIndicator() {
        tune_modified_indicator_horizontal.visibility = View.GONE
        tune_modified_indicator_vertical.visibility = View.GONE
    }

    override fun showTuneModeModifiedIndicator(tuneMode: TuneController.TuneMode) {
        getModifiedIndicatorsForTuneMode(tuneMode)?.forEach { it.visibility = View.VISIBLE }
    }

    override fun hideTuneModeModifiedIndicator(tuneMode: TuneController.TuneMode) {
        getModifiedIndicatorsForTuneMode(tuneMode)?.forEach { it.visibility = View.GONE }
    }

    /**
     * Returns both orientations' modified indicators for a mode. SHARPENING returns null, so
     * showing or hiding its indicator does nothing.
     */
    private fun getModifiedIndicatorsForTuneMode(tuneMode: TuneController.TuneMode) : List<View>? {
        return when (tuneMode) {
            TuneController.TuneMode.LIGHT -> listOf(light_modified_indicator_horizontal,
                light_modified_indicator_vertical)
            TuneController.TuneMode.CONTRAST -> listOf(contrast_modified_indicator_horizontal,
                contrast_modified_indicator_vertical)
            TuneController.TuneMode.HIGHLIGHTS -> listOf(highlights_modified_indicator_horizontal,
                highlights_modified_indicator_vertical)
            TuneController.TuneMode.SHADOWS -> listOf(shadows_modified_indicator_horizontal,
                shadows_modified_indicator_vertical)
            TuneController.TuneMode.VIBRANCE -> listOf(vibrance_modified_indicator_horizontal,
                vibrance_modified_indicator_vertical)
            TuneController.TuneMode.TONE -> listOf(tone_modified_indicator_horizontal,
                tone_modified_indicator_vertical)
            TuneController.TuneMode.SHARPENING -> null
        }
    }

    /**
     * The red button confirms the cancel with the presenter and closes the dialog. The black
     * button only closes it.
     */
    override fun showDismissEditsPrompt() {
        val dialog = immersiveRyloDialog
        dialog.setHeaderIcon(R.drawable.icon_delete_media, true)
                .setTitle(R.string.discard_edits_title)
                .setSubtitle(R.string.discard_edits_message)
                .setFooter(R.string.discard_edits_footer)
                .setRedButton(R.string.yes_delete) {
                    presenter.confirmCancelEdits()
                    dialog.dismiss()
                }
                .setBlackButton(R.string.no_wait) { dialog.dismiss() }
                .show()
    }

    /**
     * Switches the exporting overlay to its finished state with a full ring and a completion
     * image. For photos the spinner stops at its maximum, and the texts name photos or videos.
     */
    override fun showExportingCompleteInterstitial() {
        export_complete_image.visibility = View.VISIBLE
        export_complete_image.setImageResource(R.drawable.export_complete)

        export_cancel.visibility = View.INVISIBLE

        export_progress.setProgress(export_progress.max)

        if (mimeType == MediaMimeType.PHOTO) {
            export_indeterminate_progress.setIndeterminate(false)
            export_indeterminate_progress.setProgress(export_indeterminate_progress.maxProgress)

            export_title.setText(R.string.photo_saved)
            export_subtitle.setText(R.string.photo_saved_to_camera_roll)
        } else {
            export_title.setText(R.string.video_saved)
            export_subtitle.setText(R.string.video_saved_to_camera_roll)
        }
    }

    /**
     * Reassigning layoutParams after changing the width makes the view lay out again at that
     * width.
     */
    fun setViewWidth(view: View, width: Int) {
        view.layoutParams = view.layoutParams.apply {
            this.width = width
        }
    }

    /**
     * Sizes the preview, the finish row and the return button to the smaller screen dimension. It
     * then swaps the exporting overlay for the complete overlay and adds a preview view chosen by
     * media type and whether the file is 360. For example, a 1080x2220 display gives a width of
     * 1080.
     */
    override fun showExportingCompletePreview(sharedFilePath: String, is360: Boolean) {
        val myMimeType = mimeType
        val smallestDimenSize = min(Metrics.getDisplayHeight(), Metrics.getDisplayWidth())

        setViewWidth(export_preview_container, smallestDimenSize);
        setViewWidth(finish_container, smallestDimenSize);
        setViewWidth(return_to_media, smallestDimenSize);

        ViewUtils.fadeIn(export_complete_overlay)
        ViewUtils.fadeOut(exporting_overlay)
        if (myMimeType == MediaMimeType.VIDEO && is360) {
            // Add preview texture to the preview container in the export complete overlay
            if (!DeviceCompatUtils.isPixel3ADevice()) {
                val texture = Simple360MediaTextureView(this)
                // This local presenter shadows the activity's presenter only within this block.
                // The listeners below still use the activity's.
                val presenter = Simple360VideoPresenter(true, true, FileDataSource(sharedFilePath, "r"), null)
                texture.setPresenter(presenter)
                export_preview_container.addView(texture)
                simple360VideoExportPresenter = presenter
            } else {
                val texture = SimpleHDMediaTextureView(this)
                texture.setFilepath(sharedFilePath)
                export_preview_container.addView(texture)
                simpleHDVideoExportTexture = texture
            }
        } else if (myMimeType == MediaMimeType.VIDEO && !is360) {
            val texture = SimpleHDMediaTextureView(this)
            texture.setFilepath(sharedFilePath)
            export_preview_container.addView(texture)
            simpleHDVideoExportTexture = texture
        } else if (myMimeType == MediaMimeType.PHOTO && !is360) {
            val photoView = ImageView(this)
            photoView.setImageBitmap(BitmapUtils.resizeBitmapIfNeeded(
                    BitmapFactory.decodeFile(sharedFilePath)))
            export_preview_container.addView(photoView)
        } else if (myMimeType == MediaMimeType.PHOTO && is360) {
            val photoView = Simple360MediaTextureView(this)
            photoView.setPresenter(Simple360PhotoPresenter(true, true, sharedFilePath))
            export_preview_container.addView(photoView)
        }

        return_to_media_text.setText(when (myMimeType) {
            MediaMimeType.VIDEO -> R.string.return_to_video
            MediaMimeType.PHOTO-> R.string.return_to_photo
        })

        return_to_media.setOnClickListener { dismissSaveModal(presenter.getUUIDString()) }

        // An empty click listener makes the overlay consume taps so they do not reach the editor
        // beneath.
        export_complete_overlay.setOnClickListener {}

        share_media_text.setText(when (myMimeType) {
            MediaMimeType.VIDEO -> R.string.share_video
            MediaMimeType.PHOTO -> R.string.share_photo
        })

        share_media.setOnClickListener {
            logMediaShareEvent()
            startActivity(ViewUtils.getShareSheetIntent(this, myMimeType, sharedFilePath, is360))
        }

        camera_roll.setOnClickListener { startActivity(ViewUtils.getOpenFileIntent(this, myMimeType, sharedFilePath)) }
    }

    /**
     * Logs a share event only when Analytics holds a last export event, and builds that event
     * asynchronously.
     */
    private fun logMediaShareEvent() {
        Analytics.lastMediaExportEvent?.let {
            Analytics.log(async { buildMediaShareEvent(it) })
        }
    }

    /**
     * Progress is set before max is updated to the new total. Null minutes leave the texts
     * unchanged, exactly 1 shows the less-than-a-minute text, and any other value is formatted
     * into the minutes-left string.
     */
    override fun updateExportProgress(current: Long, total: Long, minutesRemaining: Int?) {
        export_progress.setProgress(current)
        export_progress.max = total.toInt()

        minutesRemaining?.let {
            val title = if (minutesRemaining == 1) {
                getString(R.string.less_than_a_minute)
            } else {
                getString(R.string.minutes_left, minutesRemaining)
            }
            export_title.text = title
            export_subtitle.text = getString(R.string.continue_in_background)
        }
    }

    /**
     * Fades in the exporting overlay and resets it to an empty ring with no result image. Cancel
     * is offered only for video. Photos get an indeterminate white spinner and video gets a white
     * ring 1.75dp thick.
     */
    protected fun createExportingDialogViewIfNecessary(initialTitle: String, initialMessage: String, mediaType: Asset.MediaType, completion: () -> Unit) {
        ViewUtils.fadeIn(exporting_overlay, completion)
        export_progress.setProgress(0f)
        export_complete_image.visibility = View.INVISIBLE

        if (mediaType == Asset.MediaType.VIDEO) {
            export_cancel.visibility = View.VISIBLE
        } else {
            export_cancel.visibility = View.INVISIBLE
        }

        return_to_media_on_error.visibility = View.GONE

        if (mediaType == Asset.MediaType.PHOTO) {
            export_indeterminate_progress.visibility = View.VISIBLE
            export_indeterminate_progress.color = Color.WHITE
            export_indeterminate_progress.thickness = Metrics.dpToPxRounded(1f)
            export_indeterminate_progress.setIndeterminate(true)
            export_indeterminate_progress.startAnimation()

            export_progress.visibility = View.GONE
        } else {
            export_indeterminate_progress.visibility = View.GONE
            export_progress.visibility = View.VISIBLE
            export_progress.setProgressStrokeThickness(Metrics.dpToPx(1.75f))
            export_progress.setProgressColor(Color.WHITE)
            export_progress.setShadowColorResource(R.color.overlay_button)
        }

        export_title.text = initialTitle
        export_subtitle.text = initialMessage

        exporting_overlay.setOnClickListener{}

        // The center portion of the overlay is as wide as the smaller screen dimension
        setViewWidth(exporting_overlay_center, min(Metrics.getDisplayHeight(), Metrics.getDisplayWidth()))

        // The cancel button passes this activity to presenter.cancelMediaExport.
        export_cancel.setOnClickListener { presenter.cancelMediaExport(this) }
    }

    override fun onFovChanged() {}

    /**
     * Subclasses must call super so isIn180Mode is set, the front/back button is hidden and the
     * half compass base is shown.
     */
    @CallSuper
    override fun limitUiTo180Mode() {
        isIn180Mode = true

        front_back_mode_button.visibility = View.GONE

        compass_base.setImageResource(R.drawable.icon_compass_base_half)
    }

}
