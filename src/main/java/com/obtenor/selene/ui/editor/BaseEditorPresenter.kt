/*
 * Drives an editor screen for one asset, shown through a GL video view and steered by two camera
 * timeline controllers, one for the front region and one for the back. initialize builds the
 * loader, the controllers and the renderer and restores saved edits. onSurfaceReady then creates
 * the GL surface and video view, and touch, pinch and tool calls change the controllers'
 * orientation, field of view, crop and tune while the view is resumed. A stack of edit states
 * decides what submit, cancel and back do, and each committed change is written out through
 * persistEdits on a background queue. Export is started here and followed through notifications
 * keyed on the asset UUID, with exportStatus steering the back button.
 */
package com.obtenor.selene.ui.editor

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Handler
import android.support.annotation.CallSuper
import android.util.Range
import android.util.Size
import android.view.Choreographer
import android.view.MotionEvent
import android.view.Surface
import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.ByteSize
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.core.Animation
import com.obtenor.selene.core.CameraRenderer
import com.obtenor.selene.core.CameraTimelineController
import com.obtenor.selene.core.ColorAdjustments
import com.obtenor.selene.core.ExportView
import com.obtenor.selene.core.GLContext
import com.obtenor.selene.core.GLSurface
import com.obtenor.selene.core.MotionTrack
import com.obtenor.selene.core.PlayerTimeline
import com.obtenor.selene.core.Quaternion
import com.obtenor.selene.core.Vector2D
import com.obtenor.selene.core.Vector3D
import com.obtenor.selene.core.Vector4D
import com.obtenor.selene.core.VideoView
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetLoader
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.model.helper.export.MediaExporter
import com.obtenor.selene.model.mediaedits.EditsHandler
import com.obtenor.selene.model.mediaedits.MediaEdits
import com.obtenor.selene.service.MediaExportService
import com.obtenor.selene.ui.base.BasePresenter
import com.obtenor.selene.ui.editor.controller.CropController
import com.obtenor.selene.ui.editor.controller.FrontbackController
import com.obtenor.selene.ui.editor.controller.LevelController
import com.obtenor.selene.ui.editor.controller.TuneController
import com.obtenor.selene.ui.editor.video.VideoEditorPresenter
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.ViewUtils
import java.util.Stack
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Subclasses must supply hasAnyTinyPlanet, releaseGL and onChoreographerFrameCallback. The
 * presenter is its own Choreographer frame callback, so doFrame runs once per display frame
 * between onViewResumed and onViewPaused. It also listens to its frontback, tune and crop
 * controllers and to the Rylo device.
 */
abstract class BaseEditorPresenter<V : EditorView>(
    protected val uiHandler: Handler,
    protected val context: Context
) :
        BasePresenter<V>(),
        FrontbackController.Listener,
        TuneController.Listener,
        CropController.Listener,
        RyloDevice.Listener,
        Choreographer.FrameCallback
{

    // Set in initialize and given this presenter; it supplies the portrait and landscape insets,
    // in dp, that are used when the viewport is reduced.
    protected lateinit var editorSurfaceView: EditorSurfaceView

    // Both controllers get the same motion track in initialize. Which one a touch targets depends
    // on whether the touch lands in the video view's front view.
    protected lateinit var frontController: CameraTimelineController
    protected lateinit var backController: CameraTimelineController
    // Holds the controller the user last panned and starts as frontController. It picks the
    // region, the restored compass heading and the per-frame compass target, and is read as
    // lastControllerPressed ?: frontController.
    protected var lastControllerPressed: CameraTimelineController? = null
    // The top of the stack is the active tool, and an empty stack means not editing. Each goTo…
    // method pushes one state and the matching backOut… pops it, so pushes and pops must stay
    // paired.
    protected val editStack = Stack<EditState>()
    // Stays true from the first pan or pinch step until scrollSettledAction runs, so the top menu
    // fades out only once per gesture burst.
    protected var hasFadedOut = false
    protected lateinit var asset: Asset
    protected lateinit var assetLoader: AssetLoader
    private var deviceNotificationObserver: NotificationCenter.ObserverHandle? = null
    private var exportObserver: NotificationCenter.ObserverHandle? = null
    // Remembered when export starts and passed to the completion preview.
    private var isExporting360 = false
    // Steers onBackButtonPressed. Export notifications move it from NONE to EXPORTING_*, then to
    // FINISHED_INTERSTITIAL and FINISHED_AND_PREVIEWING, or to ERROR. cancelMediaExport or
    // onFinishingExport set it back to NONE.
    protected var exportStatus: MediaExportStatus = MediaExportStatus.NONE
    protected lateinit var renderer: CameraRenderer
    protected lateinit var motionTrack: MotionTrack
    protected lateinit var frontbackController: FrontbackController
    protected lateinit var cropController: CropController
    protected lateinit var tuneController: TuneController
    protected lateinit var levelController: LevelController
    // Exists only between onSurfaceReady and onSurfaceDestroyed; most methods here quietly do
    // nothing while it is null.
    internal var videoView: VideoView? = null
    // A non-null value means GL is set up, and onSurfaceReady returns early while it is set.
    protected var glSurface: GLSurface? = null
    // Retained on the first surface and kept across surface loss, so a later surface is built on
    // the same context; only onViewRemoved releases it.
    private var glContext: GLContext? = null
    // Kept apart from videoView so the crop border choice survives a surface rebuild and is
    // reapplied in onSurfaceReady.
    private var hasCropBorder = false
    // Posted with a delay after each pan step and at pinch end. The old post is always removed
    // first, so only the last one runs and the fade-in comes TOP_MENU_HIDE_TIMEOUT after the
    // gesture stops.
    protected val scrollSettledAction = Runnable {
        onScrollFadeIn()
        hasFadedOut = false
    }
    // Set at pinch start from where the fingers are and cleared at pinch end; onPinchGesture does
    // nothing while it is null.
    private var pinchGestureController: CameraTimelineController? = null
    // Holds the FOV of the pinched controller when the pinch began. Each scale value is applied to
    // this start value, not to the result of the last step.
    private var pinchFovStart = 0.0
    // After a snap, a scale value within this distance of 1.0 is ignored. It is set to 0.1 on a
    // snap and back to 0.0 on the next accepted step.
    private var snapThreshold = 0.0
    // Blocks pinch steps for 500 ms after a snap starts.
    private var isAnimatingSnap = false
    // Holds the FOV from the last accepted pinch step. It is compared with the new FOV to tell the
    // zoom direction and any tiny planet crossing, and it is not reset at pinch start.
    private var pinchFovPrevious = 0.0
    // The orientation offset taken at a non-reset pinch start; it is restored when a snap leaves
    // the tiny planet range.
    private var previousOffset: Vector3D? = null
    // The latest surface size from updatePendingSurfaceSize; resizeVideoView does nothing until it
    // is set.
    protected var pendingSurfaceSize: Size? = null
    // Set by setAspectRatio. When present, it wins over the pending surface's width/height ratio
    // in resizeVideoView.
    private var customAspectRatio: Double? = null
    // The touch point relative to the pressed camera frame's origin. setOriginalPosOffset sets it
    // on touch down, each pan step advances it, and onViewPanned needs it to be set.
    private var lastPosOffset: Vector2D? = null
    // Mirrors the ring buffer listener; long presses are ignored while it is true.
    private var isBuffering = false
    // Records which inset layout was last applied, so resizeVideoView and initViewportSize can
    // reapply it without animation.
    private var viewportSize = EditorSurfaceView.ViewportSize.NORMAL

    // The queue on which persistEdits writes edits, away from the calling thread.
    private val editsDispatchQueue = DispatchQueue("PersistEdits")

    // Must run before any other call, since it sets the lateinit fields. The steps run in this
    // order: look up the asset, build the loader and two controllers on its motion track, set up
    // the renderer, take over an export in progress and register device listeners. Subclasses then
    // add timeline observers, and saved edits are read, sanitized against the asset duration and
    // used to build the tool controllers. The last check closes the editor when the asset is on
    // the device and the device is not attached over USB.
    fun initialize(mediaUuid: String, editorSurfaceView: EditorSurfaceView, exportStatus: MediaExportService.ExportStatus?) {
        this.editorSurfaceView = editorSurfaceView
        editorSurfaceView.presenter = this
        asset = AssetStore.assetWithUUID(mediaUuid)
        // The listener updates isBuffering before calling the subclass hook, so hooks already see
        // the new state.
        assetLoader = AssetLoader(asset, object : AssetLoader.RingBufferListener {
            override fun isBuffering() {
                isBuffering = true
                onBuffering()
            }

            override fun isNoLongerBuffering() {
                isBuffering = false
                onNoLongerBuffering()
            }
        })
        frontController = CameraTimelineController().apply {
            this.timeline.setMotionTrack(assetLoader.getMotionTrack())
        }
        backController = CameraTimelineController().apply {
            this.timeline.setMotionTrack(assetLoader.getMotionTrack())
        }
        motionTrack = assetLoader.getMotionTrack()
        lastControllerPressed = frontController
        // Optical flow follows the device's canDecode360_58k flag, and the LUT is always enabled.
        renderer = CameraRenderer("rgba", motionTrack.getCamera()).apply {
            setOpticalFlowEnabled(DeviceCompatUtils.deviceCompatibility.canDecode360_58k)
            setLutEnabled(true)
        }
        // Only an ExportProgress status marks the editor as exporting. Photos map to
        // EXPORTING_PHOTO and every other media type to EXPORTING_VIDEO; any other status leaves
        // NONE.
        if (exportStatus is MediaExportService.ExportProgress) this.exportStatus = when (asset.mediaType) {
            Asset.MediaType.PHOTO -> MediaExportStatus.EXPORTING_PHOTO
            else -> MediaExportStatus.EXPORTING_VIDEO
        }
        // view may still be null at this point, and then the 180 limit is not applied.
        if (!assetLoader.getMotionTrack().getCamera().isDualLens) {
            view?.limitUiTo180Mode()
        }
        RyloDevice.addListener(this)
        // The handle is kept so onViewRemoved can release the observer.
        deviceNotificationObserver = NotificationCenter.defaultCenter.addObserver("RyloDevice.EventNotificationName",
                NotificationCenter.Observer { notification -> onDeviceNotification(notification) })
        // Called before edits are deserialized, so observers are in place when saved state is
        // loaded into the controllers.
        setTimelineObservers(frontController, backController)
        val edits = EditsHandler.deserializeEdits(asset, arrayOf(frontController, backController))
        val sanitizedEdits = MediaEdits.sanitizeEdits(edits, asset.duration)
        // Builds the frontback, crop, tune and level controllers from edits that already fit the
        // asset duration.
        initControllers(sanitizedEdits)
        if (assetLoader.isOnRyloAsset && RyloDevice.getCurrentDeviceType() != RyloAccessory.AccessoryType.USB) {
            view?.closeEditor()
        }
    }

    // Called from onSurfaceReady once videoView exists, with the frame buffer's short-to-long side
    // ratio, and it needs an attached view for the orientation. Frontback mode 4 is handed to the
    // video view as 0, the same mapping animateFrontbackChange uses; every other mode passes
    // through unchanged. Subclasses must call super.
    @CallSuper
    open fun onSurfaceInitialized(aspectRatio: Double) {
        cropController.handleCurrentCrop(view!!.getOrientation(), aspectRatio)
        val frontbackMode = frontbackController.currentFrontbackMode
        videoView!!.let { vv ->
            when (frontbackMode) {
                4    -> vv.frontbackMode = 0
                else -> vv.frontbackMode = frontbackMode
            }
        }
    }

    // Runs each time a drawing surface becomes available. The first call creates a GL context
    // through the surface and retains it, and calls after onSurfaceDestroyed build the new surface
    // on that same context. The surface is made current before the VideoView is created on its
    // frame buffer.
    fun onSurfaceReady(surface: Surface) {
        logger.i("onSurfaceReady")
        if (glSurface != null) {
            logger.i("GL already initialized")
            return
        }

        if (glContext == null) {
            glSurface = GLSurface(surface).also {
                val surfaceContext = it.context
                surfaceContext.retain()
                glContext = surfaceContext
            }
        } else {
            glSurface = GLSurface(glContext!!, surface)
        }
        glSurface!!.makeCurrent()
        videoView = VideoView(glSurface!!.frameBuffer).apply {
            // The preview scale is 0.5 in low-resolution mode, otherwise 1080 divided by the frame
            // buffer's shorter side, kept within 0.5..1.0. For example, 1440×2560 gives 0.75,
            // 1080×1920 gives 1.0 and 2160×3840 gives 0.5.
            previewScale = if (DeviceCompatUtils.getIsLowResolutionMode(context)) {
                0.5
            } else {
                1080.0 / Math.min(glSurface!!.frameBuffer.width, glSurface!!.frameBuffer.height)
            }.coerceIn(0.5..1.0)
            setCropBorderEnabled(hasCropBorder)
            orientation = VideoView.getOrientation(getDisplayRotation(context))
            setFOVLens(motionTrack)
        }
        logger.i("GL has initialized successfully")
        // Short side over long side, so the value is at most 1.0; for example, 1080×1920 gives
        // 0.5625.
        val aspectRatio: Double = Math.min(
                glSurface!!.frameBuffer.width,
                glSurface!!.frameBuffer.height).toDouble() /
                Math.max(glSurface!!.frameBuffer.width,
                        glSurface!!.frameBuffer.height)
        onSurfaceInitialized(aspectRatio)
    }

    // A context that is not an Activity has no window here, so rotation 0 is used for it.
    private fun getDisplayRotation(context: Context): Int {
        return if (context is Activity) {
            context.windowManager.defaultDisplay.rotation
        } else 0
    }

    // Does nothing before the video view exists, and in that case customAspectRatio is not stored
    // either. The animated path sets the timelines and the view inside a 100 ms animation and
    // updates the layout. The plain path sets them at once without calling updateLayout.
    fun setAspectRatio(aspectRatio: Double, animated: Boolean = false) {
        videoView?.let { videoView: VideoView ->
            customAspectRatio = aspectRatio
            if (animated) {
                animate(INSETS_ANIMATION_DURATION,
                        {
                            frontController.timeline.setAspectRatio(aspectRatio)
                            backController.timeline.setAspectRatio(aspectRatio)
                            videoView.setAspectRatio(aspectRatio)
                            videoView.updateLayout()
                        }
                )
            } else {
                videoView.setAspectRatio(aspectRatio)
                frontController.timeline.setAspectRatio(aspectRatio)
                backController.timeline.setAspectRatio(aspectRatio)
            }
        }
    }

    // Both border methods record the flag first, so onSurfaceReady can restore it on a new video
    // view.
    protected fun addCropBorder() {
        hasCropBorder = true
        setCropBorder()
    }

    protected fun removeCropBorder() {
        hasCropBorder = false
        setCropBorder()
    }

    private fun setCropBorder() {
        videoView?.setCropBorderEnabled(hasCropBorder)
    }

    // Turns on low-resolution mode only once; if it is already on, the current preview scale is
    // left alone. Otherwise the setting is saved and the live view drops to the 0.5 scale that
    // onSurfaceReady would pick.
    protected fun setLowResolutionCompatibilityMode(context: Context) {
        if (DeviceCompatUtils.getIsLowResolutionMode(context)) return
        DeviceCompatUtils.setLowResolutionMode(true, context)
        videoView?.previewScale = 0.5
    }

    override fun tune(colorAdjustments: ColorAdjustments) {
        renderer.setColorAdjustments(colorAdjustments)
    }

    // Only stores the size; resizeVideoView applies it.
    fun updatePendingSurfaceSize(width: Int, height: Int) {
        pendingSurfaceSize = Size(width, height)
    }

    // Animates one controller's orientation offset toward the given vector over the given
    // duration, then runs completion if there is one.
    fun animateViewport(targetController: CameraTimelineController,
                        duration: Time,
                        vector3D: Vector3D,
                        completion: (() -> Unit)?) {
        animate(duration, { targetController.timeline.setOrientationOffset(vector3D) }, completion)

    }

    // Applies pendingSurfaceSize to an existing GL surface and video view, and returns early if
    // any of the three is missing. The surface is made current and its buffer swapped before
    // updateFrameBuffer, and then the view is sized and given its aspect ratio.
    fun resizeVideoView(context: Context) {
        if (glSurface == null || videoView == null || pendingSurfaceSize == null) return
        glSurface!!.makeCurrent()
        glSurface!!.swapBuffers()
        glSurface!!.updateFrameBuffer()
        videoView!!.apply {
            setSize(pendingSurfaceSize!!.width, pendingSurfaceSize!!.height)
            // customAspectRatio wins when it is set; otherwise the ratio is width/height of the
            // new size, so 1920×1080 gives about 1.78.
            val aspectRatio = customAspectRatio
                    ?: pendingSurfaceSize!!.width.toDouble() / pendingSurfaceSize!!.height
            // Inside apply this resolves to the VideoView's own setAspectRatio, so
            // customAspectRatio is not changed here.
            setAspectRatio(aspectRatio)
            orientation = VideoView.getOrientation(getDisplayRotation(context))
            frontController.timeline.setAspectRatio(aspectRatio)
            backController.timeline.setAspectRatio(aspectRatio)
        }
        with(pendingSurfaceSize!!) {
            logger.v("resizeVideoView with width=$width height=$height, " +
                    "frameBuffer=(${glSurface!!.frameBuffer.width}, ${glSurface!!.frameBuffer.height})")
        }
        // Insets are reapplied without animation for the recorded viewport size; NORMAL needs
        // nothing.
        when (viewportSize) {
            EditorSurfaceView.ViewportSize.REDUCED -> reduceViewportSize(context, false)
            EditorSurfaceView.ViewportSize.REDUCED_TUNE -> reduceViewportSizeToTune(context, false)
            else -> {
            }
        }
    }

    // Builds the tool controllers from the sanitized edits and makes this presenter their
    // listener. The call tune(edits.tune) sends the saved color adjustments to the renderer at
    // once. The level controller works on both timelines, and the method ends by setting the
    // modified indicators. Subclasses extend this and must call super.
    @CallSuper
    protected open fun initControllers(edits: MediaEdits) {
        frontbackController = FrontbackController(edits.frontbackMode, this)
        cropController = CropController(edits.crop)
        cropController.setListener(this)
        tuneController = TuneController(edits.tune)
        tuneController.setListener(this)
        tune(edits.tune)
        levelController = LevelController(edits.level, frontController.timeline, backController.timeline)
        setLevelControllerListener(levelController)
        checkModifiedIndicators(edits)
    }

    // Animates the insets back to zero and records NORMAL. With no video view nothing changes, not
    // even viewportSize.
    private fun restablishViewportSize() {
        videoView?.let {
            animate(
                    INSETS_ANIMATION_DURATION,
                    {
                        it.setEdgeInsets(0, 0, 0, 0)
                        it.updateLayout()
                    }
            )
            viewportSize = EditorSurfaceView.ViewportSize.NORMAL
        }
    }

    // Does the same reapply as the end of resizeVideoView, but can be called without a resize.
    fun initViewportSize(context: Context) {
        when (viewportSize) {
            EditorSurfaceView.ViewportSize.REDUCED -> reduceViewportSize(context, false)
            EditorSurfaceView.ViewportSize.REDUCED_TUNE -> reduceViewportSizeToTune(context, false)
            else -> {
            }
        }
    }

    // Computes pixel insets as the surface view's dp insets plus fixed margins. In portrait the
    // top gets 18 dp extra and in landscape 10 dp, while the other sides always get 10 dp. For
    // example, portrait with dp insets top 56 and bottom 120 gives top = px(56) + px(18) and
    // bottom = px(120) + px(10). setEdgeInsets takes top, right, bottom, left.
    private fun reduceViewportSize(context: Context, animated: Boolean) {
        videoView?.let { videoView: VideoView ->
            val (extraInsets, extraTopMarginPx) = if (context.resources.configuration.orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                Pair(editorSurfaceView.getPortraitInsets(), Metrics.dpToPxRounded(TOP_INSET_MARGIN_DP))
            } else {
                Pair(editorSurfaceView.getLandscapeInsets(), Metrics.dpToPxRounded(INSET_MARGIN_DP))
            }

            // Each side is rounded to pixels on its own, so a sum can differ by a pixel from
            // converting the total.
            val baseTopMarginPx = Metrics.dpToPxRounded(extraInsets.top)
            val baseBottomMarginPx = Metrics.dpToPxRounded(extraInsets.bottom)
            val baseLeftMarginPx = Metrics.dpToPxRounded(extraInsets.left)
            val baseRightMarginPx = Metrics.dpToPxRounded(extraInsets.right)

            val marginPx = Metrics.dpToPxRounded(INSET_MARGIN_DP)

            val topMarginPx = baseTopMarginPx + extraTopMarginPx
            val bottomMarginPx = baseBottomMarginPx + marginPx
            val leftMarginPx = baseLeftMarginPx + marginPx
            val rightMarginPx = baseRightMarginPx + marginPx

            if (animated) {
                animate(
                        INSETS_ANIMATION_DURATION,
                        {
                            videoView.setEdgeInsets(topMarginPx, rightMarginPx, bottomMarginPx, leftMarginPx)
                            videoView.updateLayout()
                        }
                )
            } else {
                videoView.setEdgeInsets(topMarginPx, rightMarginPx, bottomMarginPx, leftMarginPx)
                videoView.updateLayout()
            }

            viewportSize = EditorSurfaceView.ViewportSize.REDUCED
        }

    }

    // Works like reduceViewportSize but leaves 40 dp more room, on the right in landscape and at
    // the bottom otherwise. The top margin is 10 dp in landscape and 18 dp otherwise, and the
    // left, right and bottom margins are 10 dp.
    private fun reduceViewportSizeToTune(context: Context, animated: Boolean) {
        videoView?.let { videoView: VideoView ->
            val orientation = context.resources.configuration.orientation
            val extraInsets = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                editorSurfaceView.getPortraitInsets()
            } else {
                editorSurfaceView.getLandscapeInsets()
            }

            val baseTopMarginPx = Metrics.dpToPxRounded(extraInsets.top)
            val baseBottomMarginPx = Metrics.dpToPxRounded(extraInsets.bottom)
            val baseLeftMarginPx = Metrics.dpToPxRounded(extraInsets.left)
            val baseRightMarginPx = Metrics.dpToPxRounded(extraInsets.right)

            // Any orientation other than landscape, including undefined, takes the portrait
            // layout.
            when (orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    val topMarginPx = baseTopMarginPx + Metrics.dpToPxRounded(INSET_MARGIN_DP)
                    val bottomMarginPx = baseBottomMarginPx + Metrics.dpToPxRounded(INSET_MARGIN_DP)
                    val leftMarginPx = baseLeftMarginPx + Metrics.dpToPxRounded(INSET_MARGIN_DP)
                    val rightMarginPx = baseRightMarginPx + Metrics.dpToPxRounded(INSET_MARGIN_DP) +
                            Metrics.dpToPxRounded(40f)
                    if (animated) {
                        animate(
                                INSETS_ANIMATION_DURATION,
                                {
                                    videoView.setEdgeInsets(topMarginPx, rightMarginPx, bottomMarginPx, leftMarginPx)
                                    videoView.updateLayout()
                                }
                        )
                    } else {
                        videoView.setEdgeInsets(topMarginPx, rightMarginPx, bottomMarginPx, leftMarginPx)
                        videoView.updateLayout()
                    }
                }
                else -> {
                    val topMarginPx = baseTopMarginPx + Metrics.dpToPxRounded(TOP_INSET_MARGIN_DP)
                    val bottomMarginPx = baseBottomMarginPx + Metrics.dpToPxRounded(INSET_MARGIN_DP)
                    val leftMarginPx = baseLeftMarginPx + Metrics.dpToPxRounded(INSET_MARGIN_DP)
                    val rightMarginPx = baseRightMarginPx + Metrics.dpToPxRounded(INSET_MARGIN_DP)
                    val bottomInsetPx = bottomMarginPx + Metrics.dpToPxRounded(40f)
                    if (animated) {
                        animate(
                                INSETS_ANIMATION_DURATION,
                                {
                                    videoView.setEdgeInsets(topMarginPx, rightMarginPx, bottomInsetPx, leftMarginPx)
                                    videoView.updateLayout()
                                }
                        )
                    } else {
                        videoView.setEdgeInsets(topMarginPx, rightMarginPx, bottomInsetPx, leftMarginPx)
                        videoView.updateLayout()
                    }
                }
            }

            viewportSize = EditorSurfaceView.ViewportSize.REDUCED_TUNE
        }

    }

    private fun updateCameraFOV(controller: CameraTimelineController, fov: Double, animated: Boolean = false) {
        if (animated) {
            animate(Time.initWithSeconds(0.1),
                    {
                        controller.cameraFOV = fov
                        if (!motionTrack.getCamera().isDualLens) {
                            videoView?.setFovAlpha((fov - 1.0).coerceIn(0.0..1.0))
                        }
                    },
                    {
                        val finalFov = Math.min(CameraTimelineController.getMaxCameraFOV(),
                                controller.getCamera().fovForLens())
                        view?.onFovChanged()
                        onFovChange(finalFov)
                    }
            )
        } else {
            controller.cameraFOV = fov
            if (!motionTrack.getCamera().isDualLens) {
                videoView?.setFovAlpha((fov - 1.0).coerceIn(0.0..1.0))
            }
            val finalFov = Math.min(CameraTimelineController.getMaxCameraFOV(),
                    controller.getCamera().fovForLens())
            view?.onFovChanged()
            onFovChange(finalFov)
        }
    }

    // Hook for subclasses; empty here.
    open fun onFovChange(cameraFOV: Double) {
    }

    // Taps outside the crop region are dropped before they reach the subclass handler.
    fun onViewTapped(x: Float, y: Float) {
        if (shouldDisallowTouchInteractionsAtLocation(x, y)) return
        onHandleViewTapped(x, y)
    }

    open fun onHandleViewTapped(x: Float, y: Float) {
    }

    // Ends the before/after preview that a long press starts while tuning.
    fun onTapUpEvent() {
        if (isTuning()) {
            tuneController.showActualTune()
        }
    }

    // True only when a video view exists and the point lies outside its crop region; without a
    // video view, touches are allowed.
    private fun shouldDisallowTouchInteractionsAtLocation(locationX: Float, locationY: Float): Boolean {
        return videoView?.let { videoView: VideoView ->
            !videoView.isInsideCropRegion(locationX, locationY)
        } == true
    }

    // Must be called on touch down before onViewPanned, which reads lastPosOffset with !!. It
    // stores the point relative to the origin of the frame of the controller under the finger.
    fun setOriginalPosOffset(event: MotionEvent) {
        videoView?.let {
            getTimelineControllerForPosition(event.x, event.y)?.let { controller ->
                val frameRect = when (controller) {
                    frontController -> it.getFrontCameraFrame(true)
                    else            -> it.getBackCameraFrame(true)
                }
                lastPosOffset = Vector2D(event.x - frameRect.x(),
                        event.y - frameRect.y())
            }
        }
    }

    open fun onScroll(targetController: CameraTimelineController) {
    }

    open fun onScrollFadeOut() {
    }

    open fun onScrollFadeIn() {
    }

    open fun preventInFlightLookPoints() {
    }

    // Turns a drag into rotation of the controller under the starting point. The last and current
    // touch points are unprojected to rays in the camera frame. The yaw change is the angle
    // between their xz projections and is added to offset Y. The pitch change is the angle between
    // the yz projections after undoing the camera orientation, with the yaw change removed from
    // the current ray, and it is subtracted from offset X.
    fun onViewPanned(downEvent: MotionEvent?, scrollEvent: MotionEvent?) {
        if (downEvent == null || scrollEvent == null) return
        // The check uses the moving point, while the controller is picked from the down point, so
        // a drag that leaves the front view keeps rotating the same controller.
        if (shouldDisallowTouchInteractionsAtLocation(scrollEvent.x, scrollEvent.y)) return
        getTimelineControllerForPosition(downEvent.x, downEvent.y)?.let { targetController ->
            videoView?.let { it: VideoView ->
                lastControllerPressed = targetController
                val frameRect = when (targetController) {
                    frontController -> it.getFrontCameraFrame(true)
                    else            -> it.getBackCameraFrame(true)
                }
                val currentPosOffset = Vector2D(scrollEvent.x - frameRect.x(),
                        scrollEvent.y - frameRect.y())
                val lastPosOffset = lastPosOffset!!

                targetController.camera.apply {
                    val orientation = orientation
                    // The z and w of the frame rect are its width and height.
                    val frameSize = Vector2D(frameRect.z(), frameRect.w())
                    val lastRay = unprojectPoint(lastPosOffset, frameSize)
                    val currentRay = unprojectPoint(currentPosOffset, frameSize)
                    val offset = targetController.timeline.orientationOffset
                    val pitchDelta: Double
                    val dYaw = Vector2D.angle(lastRay.xz(), currentRay.xz())
                    offset.setY(offset.getY() + dYaw)
                    pitchDelta = Vector2D.angle(orientation.inverse().mul(lastRay).yz(), Quaternion.RotY(-dYaw).qmul(orientation).inverse().mul(currentRay).yz())
                    offset.setX(offset.getX() - pitchDelta)

                    this@BaseEditorPresenter.lastPosOffset = currentPosOffset
                    // The halo flashes only when setOrientationOffset returns true.
                    if (targetController.timeline.setOrientationOffset(offset)) showFovHalo()
                    if (!hasFadedOut) {
                        view?.animateTopMenuUp()
                        onScrollFadeOut()
                        hasFadedOut = true
                    }
                    if (!this@BaseEditorPresenter.isEditing()) {
                        // Don't show the compass while editing.
                        view?.showCompassThenHide(getCurrentRegion().rect.centerX(),
                                frontbackController.currentFrontbackMode)
                    }
                    onScroll(targetController)
                    // Reposting pushes the fade-in back on every move.
                    uiHandler.removeCallbacks(scrollSettledAction)
                    uiHandler.postDelayed(scrollSettledAction, BaseEditorActivity.TOP_MENU_HIDE_TIMEOUT.millis())
                }
            }
        }
    }

    // Returns the on-screen region of the last pressed controller as a Rect and needs videoView to
    // exist. The back region is shifted by the crop region's origin: back (10, 20, 300, 200) with
    // crop origin (0, 100) gives Rect(10, 120, 310, 320).
    protected fun getCurrentRegion(): VideoEditorPresenter.CurrentRegion {
        val timelineController = lastControllerPressed ?: frontController
        val vv = videoView!!
        val frontRegion = if (timelineController == frontController) {
                vv.getFrontRegion(true)
        } else {
                val backRegion = vv.getBackRegion(true)
                val cropRegion = vv.getCropRegion(true)
                val cropX = cropRegion.x().toInt()
                val cropY = cropRegion.y().toInt()
                Vector4D(
                        backRegion.x() + cropX,
                        backRegion.y() + cropY,
                        backRegion.z(),
                        backRegion.w())
        }
        // The region is an oval only for the back controller in frontback mode 1 or 2; every other
        // case is a rectangle.
        val regionType = if (timelineController == backController) {
            when (vv.getFrontbackMode()) {
                1,
                2 -> VideoEditorPresenter.RegionType.OVAL
                else -> VideoEditorPresenter.RegionType.RECTANGLE
            }
        } else VideoEditorPresenter.RegionType.RECTANGLE

        val frontRect = Rect(frontRegion.x().toInt(),
                frontRegion.y().toInt(),
                (frontRegion.x() + frontRegion.z()).toInt(),
                (frontRegion.y() + frontRegion.w()).toInt())
        return VideoEditorPresenter.CurrentRegion(frontRect, regionType)
    }

    // Returns null without a video view. Any point not in the front view counts as back, even one
    // outside the picture.
    protected fun getTimelineControllerForPosition(x: Float, y: Float): CameraTimelineController? =
            videoView?.let {
                if (it.isInsideFrontView(x, y)) frontController else backController
            }

    // Ignored while buffering or outside the crop region. Outside the front view, a press goes to
    // the back controller only in mode 3, which is also passed on as isSplit; otherwise the press
    // is dropped. The return inside apply leaves the whole method.
    fun onViewLongPressed(x: Float, y: Float) {
        if (isBuffering) return
        videoView?.apply {
            if (shouldDisallowTouchInteractionsAtLocation(x, y)) return
            val controller = if (isInsideFrontView(x, y))
                frontController else if (frontbackMode == 3)
                backController else return
            // While tuning, a long press shows the unadjusted image until onTapUpEvent.
            if (isTuning()) {
                tuneController.showOriginalTune()
            }
            handleOnLongPress(Vector2D(x.toDouble(), y.toDouble()),
                    controller,
                    frontbackMode == 3)
        }
    }

    protected open fun handleOnLongPress(point: Vector2D, targetController: CameraTimelineController, isSplit: Boolean) {
    }

    // Picks the front controller if any finger is inside the front view, otherwise the back one,
    // and records the start FOV. isReset skips capturing the offset and logging the analytics
    // event.
    fun onPinchGestureStart(fingerLocations: List<MotionEvent.PointerCoords>, isReset: Boolean) {
        videoView?.let {
            val controller: CameraTimelineController = if (fingerLocations.any {
                        videoView!!.isInsideFrontView(it.x, it.y)
                    }) {
                frontController
            } else {
                backController
            }
            pinchGestureController = controller
            pinchFovStart = pinchGestureController!!.cameraFOV
            snapThreshold = 0.0
            isAnimatingSnap = false
            if (!hasFadedOut) {
                view?.animateTopMenuUp()
                onScrollFadeOut()
                hasFadedOut = true
            }
            if (!isReset) {
                previousOffset = controller.timeline.orientationOffset
                Analytics.log(async { Analytics.PinchStartEvent(pinchFovStart) })
            }
        }
    }

    // A dual lens gives three allowed ranges, with a gap between 2 and 8, while a single lens has
    // only 0..1. Range.contains includes both ends, and indexOfFirst picks the lower range for a
    // shared bound such as 1.0.
    private fun zoomModeRanges(): List<Range<Double>> =
            if (assetLoader.getMotionTrack().getCamera().isDualLens) {
                listOf(Range(0.0, 1.0),
                        Range(1.0, 2.0),
                        Range(8.0, 10.0))
            } else {
                listOf(Range(0.0, 1.0))
            }

    // Null when fov falls in no range, for example 5.0 with a dual lens.
    private fun rangeIndexForFOV(fov: Double) = zoomModeRanges().indexOfFirst { it.contains(fov) }.takeIf { it >= 0 }

    // Snaps toward a range bound in the direction of travel, with a snap zone that grows with fov:
    // snapWidth = fov/maxFOV*0.3 + 0.1. Rising from 1.8 to 1.9 with maxFOV 10 gives a width of
    // 0.157, and since 1.9 > 2.0 − 0.157 the result is 2.0. Rising into the gap jumps to 8.0,
    // falling into it jumps to 2.0, and equal values pass unchanged. A single-lens fov always lies
    // within 0..1, so a range is always found for it.
    private fun adjustedFOV(fov: Double, previous: Double, maxFOV: Double): Double {
        val snapWidth = fov / maxFOV * 0.3 + 0.1
        val fovRangeIndex = rangeIndexForFOV(fov)
        return if (fov > previous) {
            if (null == fovRangeIndex) zoomModeRanges().last().lower
            else zoomModeRanges()[fovRangeIndex].let { if (fov > it.upper - snapWidth) it.upper else fov }
        } else if (fov < previous) {
            if (null == fovRangeIndex) zoomModeRanges()[zoomModeRanges().size - 2].upper
            else zoomModeRanges()[fovRangeIndex].let { if (fov < it.lower + snapWidth) it.lower else fov }
        } else fov
    }

    // Maps pinch scale to FOV through fov + 1: fov = clamp((start + 1)/scale, 1, maxFOV + 1) − 1,
    // so spreading the fingers lowers fov. With start 0.5, scale 0.5 gives 2.0 and scale 3.0 gives
    // 0.0 after clamping. A single lens caps maxFOV at 1.0.
    fun onPinchGesture(scale: Float) {
        val pinchGestureController = pinchGestureController ?: return
        logger.d("Scale?= $scale")
        // Steps are dropped while a snap animates, or while the scale is still within
        // snapThreshold of 1.0.
        if (isAnimatingSnap || Math.abs(scale.toDouble() - 1.0) < snapThreshold) return
        snapThreshold = 0.0
        val isSingleLens = !assetLoader.getMotionTrack().getCamera().isDualLens
        val maxFOV = if (isSingleLens) 1.0 else CameraTimelineController.getMaxCameraFOV()
        val minTPFOV = CameraTimelineController.getMinTPCameraFOV()
        var fov = ((pinchFovStart + 1) / scale.toDouble()).coerceIn(
                1.0..(maxFOV + 1)) - 1.0
        val adjustedFov = adjustedFOV(fov, pinchFovPrevious, maxFOV)
        // When the snap changes the value, the change is animated over 0.25 s and further steps
        // are blocked for 500 ms. After that the view resets its pinch gesture.
        if (Math.abs(fov - adjustedFov) > EPSILON) {
            var enteringTinyPlanet = false
            var leavingTinyPlanet = false
            fov = adjustedFov
            // Crossing minTPFOV upward, with a dual lens only, tilts the pitch to −π/2. Crossing
            // it downward restores the offset captured at pinch start.
            if (!isSingleLens && pinchFovPrevious < minTPFOV && fov >= minTPFOV) {
                enteringTinyPlanet = true
            } else if (pinchFovPrevious >= minTPFOV && fov < minTPFOV) {
                leavingTinyPlanet = true
            }
            isAnimatingSnap = true
            DispatchQueue.onMainAfter(Time.initWithMillis(500)) {
                isAnimatingSnap = false
                view?.resetZoomModePinchGesture()
            }
            snapThreshold = 0.1
            Animation(0.25)
                    .perform {
                        pinchGestureController.cameraFOV = fov
                        if (enteringTinyPlanet) {
                            pinchGestureController.timeline.setPitchAngle(-Math.PI / 2)
                        } else if (leavingTinyPlanet) {
                            pinchGestureController.timeline.setOrientationOffset(previousOffset)
                        }
                    }
                    .completion {
                        view?.onAnimateZoomModeSnapped(ZoomLevel.fromFOV(fov))
                    }
        }
        pinchGestureController.cameraFOV = fov
        // Recorded for the direction and crossing checks on the next step.
        pinchFovPrevious = fov
        logger.v("cameraFOV: ${pinchGestureController.cameraFOV}")
    }

    // Clears the controller so later scale events are ignored, and schedules the top menu fade-in.
    fun onPinchGestureEnded() {
        pinchGestureController?.cameraFOV?.let { fov ->
            Analytics.log(async { Analytics.PinchEndEvent(fov) })
        }
        pinchGestureController = null
        uiHandler.removeCallbacks(scrollSettledAction)
        uiHandler.postDelayed(scrollSettledAction, BaseEditorActivity.TOP_MENU_HIDE_TIMEOUT.millis())
    }

    // Animates the FOV alpha to 1 over 0.1 s, then sets it to 0 when the animation completes.
    private fun showFovHalo() {
        animate(Time.initWithSeconds(0.1),
                {
                    videoView?.let {
                        it.setFovAlpha(1.0)
                    }
                },
                {
                    videoView?.setFovAlpha(0.0)
                }
        )
    }

    // Applies the inverse device orientation at the controller's current time to +Z and returns
    // atan2(x, z). The result is a heading in radians within −π..π, which is 0 when the device
    // faced +Z.
    private fun getDeviceOrientationForTimeline(cameraTimelineController: CameraTimelineController): Float {
        val orientation = cameraTimelineController.timeline.deviceOrientationForTime(
                cameraTimelineController.currentTime).inverse().mul(Vector3D.UNIT_Z)
        return Math.atan2(orientation.x, orientation.z).toFloat()
    }

    // Resumes following an export in progress on the IO dispatcher, then starts the per-frame
    // callback that drives doFrame; onViewPaused removes it. Subclasses must call super.
    @CallSuper
    open fun onViewResumed(context: Context, mediaUuid: String) {
        if (exportStatus == MediaExportStatus.EXPORTING_PHOTO || exportStatus == MediaExportStatus.EXPORTING_VIDEO) {
            launch(Dispatchers.IO) {
                ExportStatusResume(this@BaseEditorPresenter, mediaUuid, context).resume()
            }
        }
        Choreographer.getInstance().postFrameCallback(this)
    }

    // Only the video view's orientation follows the rotation, and a missing view is skipped.
    @CallSuper
    open fun onDeviceRotated(context: Context, rotation: Int) {
        videoView?.let {
            it.orientation = VideoView.getOrientation(getDisplayRotation(context))
        }
    }

    fun onOrientationChanged(orientation: Int) {
        cropController.onOrientationChanged(orientation)
    }

    // Animates the view back toward a reference heading. For a dual lens, modes 0 and 4 always use
    // the front controller and other modes the last pressed one. The yaw offset comes from the
    // motion track orientation at the current time applied to the chosen direction. A single lens
    // just resets the front camera offset.
    fun restoreCompass() {
        if (isDualLens()) {
            val controller = if (frontbackController.currentFrontbackMode ==
                    0 || frontbackController.currentFrontbackMode ==
                    4)
            frontController
            else lastControllerPressed ?: frontController
            val deviceOrientation = getDeviceOrientationForTimeline(controller)
            // Within 10 degrees of the front or back, face the opposite way; otherwise face forward.
            val direction = if (Math.abs(deviceOrientation) <
                    Math.PI / 2 && Math.abs(deviceOrientation) < 10.0 / 180.0 * Math.PI ||
                    Math.abs(deviceOrientation) >= Math.PI / 2 && Math.abs(deviceOrientation) < Math.PI * 170.0 / 180.0)
                // Traced by |heading|: 0.1 rad (about 6°) and 2.0 rad (about 115°) pick −Z, while
                // 1.0 rad (about 57°) and 3.0 rad (about 172°) pick +Z.
                Vector3D.UNIT_Z_NEGATIVE
            else
                Vector3D.UNIT_Z
            // Falls back to identity when the loader has no motion track.
            val orientation = assetLoader.getMotionTrack()?.orientationForPts(
                    controller.currentTime.seconds()) ?: Quaternion.IDENTITY
            animate(BaseEditorActivity.COMPASS_ANIMATION_DURATION,
                    {
                        val targetRay = orientation.mul(direction)
                        val offset = controller.timeline.orientationOffset
                        offset.setY(Math.atan2(targetRay.x, targetRay.z))
                        controller.timeline.setOrientationOffset(offset)
                    }
            )
        } else {
            animate(BaseEditorActivity.COMPASS_ANIMATION_DURATION,
                    {
                        frontController.resetCameraOffset()
                    }
            )
        }
    }

    // Null when no tool is open.
    fun getCurrentEditState() = if (!editStack.isEmpty()) editStack.peek() else null

    fun isEditingSpeed(): Boolean {
        return getCurrentEditState() == EditState.SPEED
    }

    private fun isTuning(): Boolean {
        return getCurrentEditState() == EditState.TUNE
    }

    fun isEditing(): Boolean {
        return !editStack.isEmpty()
    }

    // Acts on the top state only, then persists. Tune and crop commit through their controllers
    // before popping, while trim, speed and level go to subclass hooks.
    fun submitEdits() {
        if (editStack.isEmpty()) return
        when (editStack.peek()) {
            EditState.EDIT_TOOLS_HOME -> backOutEditToolsHome()
            EditState.TUNE -> {
                tuneController.submitEdits()
                backOutTune()
            }
            EditState.CROP -> {
                cropController.submitEdits()
                backOutCrop()
            }
            EditState.TRIM -> onSubmitTrimEdits()
            EditState.SPEED -> onSubmitTimelapseEdits()
            EditState.LEVEL -> onSubmitLevelEdits()
            // peek returns a platform type here, so a null branch is still written.
            null -> logger.e("shouldn't be here")
        }
        persistEdits()
    }

    // Returns false only when nothing is open, which lets the back press fall through. For tune
    // and crop, a false result from the controller's cancelEdits means unsaved changes, so a
    // prompt is shown and the state stays on the stack. Nothing is persisted here.
    fun cancelEdits(): Boolean {
        if (editStack.isEmpty()) return false
        when (editStack.peek()) {
            EditState.EDIT_TOOLS_HOME -> backOutEditToolsHome()
            EditState.TUNE -> {
                // only backout if there are no unsaved edits
                if (tuneController.cancelEdits())
                    backOutTune()
                else
                    view?.showDismissEditsPrompt()
            }
            EditState.CROP ->
                // only backout if there are no unsaved edits
                if (cropController.cancelEdits())
                    backOutCrop()
                else
                    view?.showDismissEditsPrompt()
            EditState.TRIM -> onCancelTrimEdits()
            EditState.SPEED -> onCancelTimelapseEdits()
            EditState.LEVEL -> onCancelLevelEdits()
            null -> logger.e("shouldn't be here")
        }
        return true
    }

    // The follow-up to the dismiss prompt: it discards tune or crop changes and pops without
    // asking again.
    fun confirmCancelEdits() {
        if (editStack.isEmpty()) return
        when (editStack.peek()) {
            EditState.EDIT_TOOLS_HOME -> backOutEditToolsHome()
            EditState.TUNE -> {
                tuneController.confirmCancelEdits()
                backOutTune()
            }
            EditState.CROP -> {
                cropController.confirmCancelEdits()
                backOutCrop()
            }
            EditState.TRIM -> onConfirmCancelTrimEdits()
            EditState.SPEED -> onConfirmCancelTimelapseEdits()
            EditState.LEVEL -> onConfirmCancelLevelEdits()
            null -> logger.e("shouldn't be here")
        }
    }

    // Sets the tune and crop indicators from the saved edits. Subclasses add their own and must
    // call super.
    @CallSuper
    protected open fun checkModifiedIndicators(edits: MediaEdits) {
        checkTuneModifiedIndicator(edits.tune)
        checkCropModifiedIndicator(edits.crop)
    }

    // USB for assets on the device, LOCAL otherwise.
    private fun getAnalyticsMediaSource(assetloader: AssetLoader) = if (assetloader.isOnRyloAsset) {
        Analytics.MediaSource.USB
    } else {
        Analytics.MediaSource.LOCAL
    }

    // Pushes EDIT_TOOLS_HOME and switches to the tools layout with an animated, reduced viewport.
    // The analytics event is built in an async block.
    @CallSuper
    open fun goToEditToolsHome() {
        val analyticsMediaSource = getAnalyticsMediaSource(assetLoader)
        Analytics.log(async {
            Analytics.MediaEditEvent(analyticsMediaSource,
                    asset.analyticsMediaType,
                    asset.uuidString,
                    asset.duration,
                    ByteSize(asset.fileSize, ByteSize.Unit.BYTES))
        })
        editStack.push(EditState.EDIT_TOOLS_HOME)
        view?.animateTopMenuUp()
        view?.animateBottomMenuDown()
        view?.animateEditToolsMenuBackDown()
        view?.showEditToolsBottomMenu()
        reduceViewportSize(context, true)
        view?.reduceMediaViewportSize()
        view?.showEditToolsMenuMask()
    }

    // Pops the top state, which must be EDIT_TOOLS_HOME, and animates the viewport back to full
    // size.
    @CallSuper
    protected open fun backOutEditToolsHome() {
        Analytics.log(async {
            Analytics.EditToolsExitEvent()
        })
        editStack.pop()
        view?.animateEditToolsTopMenuUp()
        view?.hideEditToolsBottomMenu()
        view?.hideEditToolsMenuMask()
        restablishViewportSize()
        view?.restablishMediaViewportSize()
    }

    @CallSuper
    open fun cycleFrontback() {
        frontbackController.cycleFrontback()
    }

    // Mode 4 reaches the video view as 0 and gets one more updateLayout when the animation ends.
    private fun animateFrontbackChange(frontbackMode: Int) {
        videoView?.let {
            val completion: (() -> Unit)? = if (frontbackMode == 4) {
                { it.updateLayout() }
            } else null
            animate(FRONTBACK_ANIMATION_DURATION,
                    {
                        it.frontbackMode = if (frontbackMode == 4) 0 else frontbackMode
                        it.updateLayout()
                    },
                    completion
            )
        }
    }

    // Overload without a completion.
    internal fun animate(duration: Time, action: () -> Unit) {
        animate(duration, action, null)
    }

    // Wraps Animation: it runs for the Time's seconds, calls the action on each step and runs the
    // completion if one is given.
    protected fun animate(duration: Time, action: () -> Unit, completion: (() -> Unit)?) {
        Animation(duration.seconds())
                .perform(
                        Animation.OnAnimationAction { action() }
                )
                .completion(Animation.OnCompleteAction { completion?.invoke() })
    }

    // Every frontback change from the controller is animated and persisted, and subclasses cannot
    // change that.
    final override fun onFrontbackModeChanged(frontbackMode: Int) {
        animateFrontbackChange(frontbackMode)
        persistEdits()
    }

    // Pushes TUNE above the tools home and makes room for the tune bar through
    // reduceViewportSizeToTune.
    @CallSuper
    open fun goToTuneTool() {
        editStack.push(EditState.TUNE)
        view?.hideEditToolsBottomMenu()
        view?.showTuneToolsMenu()
        tuneController.enterTune()
        reduceViewportSizeToTune(context, true)
        Analytics.log(async {
            Analytics.TuneToolEvent()
        })
    }

    // The progress is passed unchanged to the tune controller.
    fun onTuneBarChanged(progress: Int) {
        tuneController.adjustTune(progress)
    }

    fun setTuneMode(tuneMode: TuneController.TuneMode) {
        logger.v("setTuneMode $tuneMode")
        tuneController.setMode(tuneMode)
    }

    fun resetTune() {
        logger.v("resetTune")
        tuneController.reset()
    }

    // Pops TUNE and returns to the tools home layout, animating the insets back to the smaller
    // reduceViewportSize margins.
    private fun backOutTune() {
        editStack.pop()
        view?.hideTuneToolsMenu()
        view?.showEditToolsBottomMenu()
        view?.reduceMediaViewportSize()
        reduceViewportSize(context, true)
    }

    // Equality with DEFAULT_TUNE decides; any changed adjustment shows the indicator.
    private fun checkTuneModifiedIndicator(tune: ColorAdjustments) {
        if (tune != TuneController.DEFAULT_TUNE) {
            view?.showTuneModifiedIndicator()
        } else {
            view?.hideTuneModifiedIndicator()
        }
    }

    final override fun onSetTuneUiState(tuneMode: TuneController.TuneMode, percentageValue: Int) {
        view?.highlightTune(tuneMode)
        view?.setTuneProgress(percentageValue)
    }

    override fun onTuneModified(tuneMode: TuneController.TuneMode, isDefault: Boolean) {
        if (isDefault) {
            view?.hideTuneModeModifiedIndicator(tuneMode)
        } else {
            view?.showTuneModeModifiedIndicator(tuneMode)
        }
    }

    // After a tune finishes, only the indicator is updated; persisting happens in submitEdits.
    final override fun onTuneComplete(tune: ColorAdjustments) {
        checkTuneModifiedIndicator(tune)
    }

    // Pushes CROP and shows the crop border. Unlike the tune tool, it leaves the viewport insets
    // as they are.
    fun goToCropTool() {
        editStack.push(EditState.CROP)
        view?.hideEditToolsBottomMenu()
        addCropBorder()
        view?.showCropToolsMenu(cropController.currentCrop)
        Analytics.log(async {
            Analytics.CropToolEvent()
        })
    }

    fun setCrop(crop: MediaEdits.CropEdit) {
        logger.v("setCrop $crop")
        cropController.setCrop(crop)
    }

    // Pops CROP, hides the border and refreshes the indicator from the controller's current crop.
    private fun backOutCrop() {
        editStack.pop()
        removeCropBorder()
        view?.hideCropToolsMenu()
        view?.showEditToolsBottomMenu()
        checkCropModifiedIndicator(cropController.currentCrop)
    }

    // The indicator is hidden for the default crop, and also for PORTRAIT or WIDE when the crop
    // controller reports no special native aspect ratio; it is shown otherwise.
    private fun checkCropModifiedIndicator(crop: MediaEdits.CropEdit) {
        val isSpecialNative = !cropController.hasSpecialNativeAspectRatio() && (
                crop == MediaEdits.CropEdit.PORTRAIT || crop == MediaEdits.CropEdit.WIDE)
        if (crop != CropController.DEFAULT_CROP && !isSpecialNative) {
            view?.showCropModifiedIndicator()
        } else {
            view?.hideCropModifiedIndicator()
        }
    }

    // Only a true flag changes the view; false leaves native crop as it is.
    final override fun onCropInitialized(hasSpecialNativeAspectRatio: Boolean) {
        if (hasSpecialNativeAspectRatio) {
            view?.enableNativeCrop()
        }
    }

    final override fun onRequestAspectRatio(aspectRatio: Double, animated: Boolean) {
        view?.requestAspectRatio(aspectRatio, animated)
    }

    // Orientations other than portrait and landscape are ignored.
    final override fun onRequestOrientationChange(orientation: Int) {
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> view?.lockPortrait()
            Configuration.ORIENTATION_LANDSCAPE -> view?.lockLandscape()
        }
    }

    // extraData must be a DeviceNotification, or the cast throws. Only an SD card state change
    // with value 2 acts, and it closes the editor if the asset is on the device.
    private fun onDeviceNotification(notification: NotificationCenter.Notification) {
        val deviceNotification = notification.extraData as RyloMessage.DeviceNotification
        if (deviceNotification.notificationType == RyloMessage.DeviceNotification.NotificationType.NOTIFICATION_SD_CARD_STATE_CHANGED) {
            if (deviceNotification.notificationValue == 2) {
                closeIfLivePreview()
            }
        }
    }

    // A background disconnect closes the editor only for assets on the device.
    override fun onDeviceDisconnectedBackground(device: RyloDevice) {
        closeIfLivePreview()
    }

    override fun onDeviceConnected(device: RyloDevice) {
    }

    // Local assets keep the editor open.
    private fun closeIfLivePreview() {
        if (assetLoader.isOnRyloAsset) {
            view?.closeEditor()
        }
    }

    final override fun onUnlockOrientation() {
        logger.v("onUnlockOrientation")
        view?.unlockOrientation()
    }

    final override fun onSetUiState(crop: MediaEdits.CropEdit) {
        view?.highlightCrop(crop)
    }

    // The trim, speed and level hooks are empty here. submitEdits, cancelEdits and
    // confirmCancelEdits call them for those states.
    open fun onSubmitTrimEdits() {
    }

    open fun onCancelTrimEdits() {
    }

    open fun onConfirmCancelTrimEdits() {
    }

    open fun onSubmitTimelapseEdits() {
    }

    open fun onCancelTimelapseEdits() {
    }

    open fun onConfirmCancelTimelapseEdits() {
    }

    open fun onSubmitLevelEdits() {
    }

    open fun onCancelLevelEdits() {
    }

    open fun onConfirmCancelLevelEdits() {
    }

    // Called from the loader's ring buffer listener after isBuffering is updated.
    open fun onBuffering() {
    }

    open fun onNoLongerBuffering() {
    }

    // True means the press is consumed. While exporting or on the interstitial the press is
    // swallowed, and after the preview or an error the save modal is dismissed. With no export,
    // the answer comes from cancelEdits.
    fun onBackButtonPressed(): Boolean = when {
        exportStatus == MediaExportStatus.EXPORTING_VIDEO ||
                exportStatus == MediaExportStatus.EXPORTING_PHOTO ||
                exportStatus == MediaExportStatus.FINISHED_INTERSTITIAL -> true
        exportStatus == MediaExportStatus.FINISHED_AND_PREVIEWING ||
                exportStatus == MediaExportStatus.ERROR                 -> {
            view?.dismissSaveModal(asset.uuidString)
            true
        }
        exportStatus === MediaExportStatus.NONE  -> cancelEdits()
        else                                     -> false
    }

    // Each frame passes its time in milliseconds to Animation.tic and runs the subclass frame
    // work. It then sends the compass heading, the lens FOV and whether the current FOV is at or
    // above the tiny planet minimum to the view. Finally it reposts itself for the next frame.
    override fun doFrame(renderTimeNanos: Long) {
        Animation.tic(TimeUnit.NANOSECONDS.toMillis(renderTimeNanos))
        onChoreographerFrameCallback(renderTimeNanos)
        val currentController = lastControllerPressed ?: frontController
        val deviceOrientation = getDeviceOrientationForTimeline(currentController)
        view?.updateCompass(deviceOrientation,
                currentController.getCamera().fovForLens(),
                currentController.cameraFOV >= CameraTimelineController.getMinTPCameraFOV())
        Choreographer.getInstance().postFrameCallback(this)
    }

    // Stops frame callbacks and export notifications; onViewResumed reposts the callback.
    open fun onViewPaused() {
        exportObserver?.release()
        Choreographer.getInstance().removeFrameCallback(this)
    }

    // Persists edits before tearing down GL, and the subclass's releaseGL runs first. The surface
    // is made current so the video view can be released, and then the surface goes. glContext is
    // kept for the next onSurfaceReady.
    fun onSurfaceDestroyed() {
        logger.v("onSurfaceDestroyed")
        persistEdits()
        releaseGL()
        if (glSurface != null) {
            glSurface!!.makeCurrent()
            videoView?.apply {
                videoView!!.release()
            }
            videoView = null
            glSurface!!.release()
            glSurface = null
        }
    }

    // Final teardown: unregisters the device listeners and releases the controllers, the renderer,
    // the shared GL context and the loader, then the base class.
    override fun onViewRemoved() {
        deviceNotificationObserver?.release()
        RyloDevice.removeListener(this)
        levelController.release()
        frontController.release()
        backController.release()
        renderer.release()
        glContext?.release()
        glContext = null
        assetLoader.release()
        super.onViewRemoved()
    }

    // The default timeline covers the whole asset duration; subclasses can override it.
    open fun getPlayerTimeline(): PlayerTimeline = PlayerTimeline.defaultTimelineForAssetTime(asset.duration)

    // The current edits and player timeline are read at call time, while the view is there; the
    // block writes them later on editsDispatchQueue.
    fun persistEdits() {
        // Called after submitting, on each frontback change and when the surface is destroyed.
        val playerTimeline = getPlayerTimeline()
        val currentEdits = getCurrentEdits()
        editsDispatchQueue.dispatchAsync {
            EditsHandler.serializeEdits(
                    asset,
                    playerTimeline,
                    arrayOf(frontController, backController),
                    currentEdits
            )
        }
    }

    // A snapshot of all current edits, with trim fixed at zero to zero here. Subclasses override
    // it to fill in their own parts and must call super.
    @CallSuper
    protected open fun getCurrentEdits(): MediaEdits = MediaEdits(
            cropController.currentCrop,
            MediaEdits.TrimEdit(
                    AVTime.zero(),
                    AVTime.zero()
            ),
            frontbackController.currentFrontbackMode,
            false,
            levelController.currentLevel,
            tuneController.currentTune,
            getPlayerTimeline()
    )

    // Rounds each dimension down to an even number: 1919.6 becomes 1919 and then 1918, while
    // 1080.4 becomes 1080.
    private fun sanitizeExportDimens(vector2D: Vector2D): IntArray {
        var x = vector2D.x().toInt()
        if (x % 2 == 1) x -= 1
        var y = vector2D.y().toInt()
        if (y % 2 == 1) y -= 1
        return intArrayOf(x, y)
    }

    // Builds the export view on the current video view. A 360 photo is output at twice the raw
    // height by the raw height, so 2880 gives 5760×2880. Otherwise the 1080 size is used, unless
    // either side exceeds the encoder maximum. In that case the largest size with the view's
    // aspect ratio that fits the maximum is taken and made even.
    protected fun getExportView(options: MediaExporter.Options,
                                outputMediaType: Asset.MediaType,
                                rawFrameHeight: Int): ExportView = ExportView(this.videoView).apply {
        set360ModeEnabled(options.threeSixty)
        if (outputMediaType == Asset.MediaType.PHOTO && options.threeSixty) {
            setOutputSize(rawFrameHeight * 2, rawFrameHeight)
        } else {
            val outputSize = getOutputSizeForFormat(1080)
            if (outputSize.x() > DeviceCompatUtils.deviceCompatibility.maxEncoderDimens.x() ||
                    outputSize.y() > DeviceCompatUtils.deviceCompatibility.maxEncoderDimens.y()) {
                val maxEncoderDimens = DeviceCompatUtils.deviceCompatibility.maxEncoderDimens
                val dimenThatWillFit = ViewUtils.getLargestDimenThatWillFitInRectWithAspectRatio(maxEncoderDimens,
                        this@BaseEditorPresenter.videoView!!.getAspectRatio())
                val sanitizedExportDimens = sanitizeExportDimens(dimenThatWillFit)
                setOutputSize(sanitizedExportDimens[0], sanitizedExportDimens[1])
            } else {
                setOutputSize(outputSize.x().toInt(), outputSize.y().toInt())
            }
        }
    }

    // The observer is added before the export starts, so no notification is missed. Timelines are
    // saved with the export view's output size before the service starts, and the export view is
    // released only after that size is read. Media types other than photo and video leave the
    // status at NONE.
    protected fun exportMedia(context: Context,
                              threeSixty: Boolean,
                              options: MediaExporter.Options,
                              exportView: ExportView) {
        isExporting360 = threeSixty
        addExportObserver(asset.uuidString)
        exportStatus = when (asset.mediaType) {
            Asset.MediaType.PHOTO -> MediaExportStatus.EXPORTING_PHOTO
            Asset.MediaType.VIDEO -> MediaExportStatus.EXPORTING_VIDEO
            else -> MediaExportStatus.NONE
        }
        MediaExportService.saveTimelinesForExport(assetLoader,
                frontController.timeline,
                backController.timeline,
                exportView.getOutputSize())
        MediaExportService.startMediaExport(context, asset, getPlayerTimeline(), options)
        exportView.release()
    }

    // Stabilization counts as on unless both timelines have it disabled, and keyframes are summed
    // over both timelines. Rotation counts as any non-zero level angle.
    protected fun getExtraExportLoggingInfo(): MediaExporter.LoggerExtraInfo? =
            MediaExporter.LoggerExtraInfo(
                    cropController.currentCrop,
                    levelController.currentLevel.isHorizonLevelOn,
                    !(frontController.timeline.stabilizationDisabled &&
                            backController.timeline.stabilizationDisabled),
                    (frontController.timeline.keyframeCount +
                            backController.timeline.keyframeCount).toInt(),
                    hasAnyTinyPlanet(),
                    frontbackController.currentFrontbackMode,
                    levelController.currentLevel.angle() != 0.0,
                    getAnalyticsMediaSource(assetLoader),
                    asset.analyticsMediaType,
                    asset.duration.millis()
            )

    abstract fun hasAnyTinyPlanet(): Boolean

    // Releases any earlier observer, so there is at most one per presenter; notifications are
    // matched by asset UUID.
    fun addExportObserver(assetUUID: String) {
        exportObserver?.release()
        exportObserver = NotificationCenter.defaultCenter.addObserver(
                assetUUID,
                NotificationCenter.Observer { onNewExportNotification(it.extraData as MediaExportService.ExportStatus) }
        )
    }

    // Progress updates the status by media type, and progress for any other type is reported as an
    // encode error. Completion and error set the status first, then call their handler.
    fun onNewExportNotification(extraData: MediaExportService.ExportStatus) {
        when (extraData) {
            is MediaExportService.ExportProgress -> {
                when (asset.mediaType) {
                    Asset.MediaType.PHOTO -> {
                        exportStatus = MediaExportStatus.EXPORTING_PHOTO
                        onExportProgress(extraData as MediaExportService.ExportProgress)
                    }
                    Asset.MediaType.VIDEO -> {
                        exportStatus = MediaExportStatus.EXPORTING_VIDEO
                        onExportProgress(extraData as MediaExportService.ExportProgress)
                    }
                    else -> {
                        onExportError(MediaExportService.ExportError(MediaExporter.ExportError.ENCODE_ERROR))
                    }
                }
            }
            is MediaExportService.ExportCompleted -> {
                exportStatus = MediaExportStatus.FINISHED_INTERSTITIAL
                onExportCompleted(extraData as MediaExportService.ExportCompleted)
            }
            is MediaExportService.ExportError -> {
                exportStatus = MediaExportStatus.ERROR
                onExportError(extraData as MediaExportService.ExportError)
            }
            else -> {
            }
        }
    }

    // The status resets to NONE at once, without waiting for a service notification.
    fun cancelMediaExport(context: Context) {
        MediaExportService.cancelMediaExport(context)
        exportStatus = MediaExportStatus.NONE
    }

    fun getUUIDString() = asset.uuidString

    private fun onExportProgress(exportProgress: MediaExportService.ExportProgress) {
        view?.updateExportProgress(
                exportProgress.current, exportProgress.max, exportProgress.minutesRemaining
        )
    }

    // The interstitial shows right away. 1.5 s later the status becomes FINISHED_AND_PREVIEWING
    // and the preview opens with the 360 flag from exportMedia.
    private fun onExportCompleted(exportCompleted: MediaExportService.ExportCompleted) {
        view?.showExportingCompleteInterstitial()
        DispatchQueue.onMainAfter(Time.initWithSeconds(1.5)) {
            exportStatus = MediaExportStatus.FINISHED_AND_PREVIEWING
            view?.showExportingCompletePreview(exportCompleted.exportedFilePath, isExporting360)
            onExportFinishHelper()
        }
    }

    // A cancel is reported to the view with the asset UUID; any other error is logged by name and
    // shown.
    private fun onExportError(exportError: MediaExportService.ExportError) {
        val error = exportError.error
        view?.unlockOrientation()
        view?.doNotKeepScreenOn()
        if (error === MediaExporter.ExportError.CANCELED_ERROR) {
            view?.onExportingMediaCancelled(asset.uuidString)
        } else {
            logger.e(error.name)
            view?.showErrorExportingMedia()
        }
        onExportFinishHelper()
    }

    // The common end of an export for success and failure. Subclasses must call super.
    @CallSuper
    protected open fun onExportFinishHelper() {
        view?.doNotKeepScreenOn()
        view?.unlockOrientation()
    }

    // Lets the view reset the status to NONE once it is done with the export.
    fun onFinishingExport() {
        exportStatus = MediaExportStatus.NONE
    }

    // False when the loader has no motion track or camera.
    fun isDualLens(): Boolean = assetLoader.motionTrack?.camera?.isDualLens ?: false

    enum class MediaExportStatus {
        NONE,
        EXPORTING_VIDEO,
        EXPORTING_PHOTO,
        FINISHED_INTERSTITIAL,
        FINISHED_AND_PREVIEWING,
        ERROR
    }

    // fromFOV uses the upper bounds 0.1, 1.1, 2.1 and the max camera FOV. For example, 0.05 is
    // CREEPER_MODE, 1.5 is SUPER_WIDE and the max itself is TEENY_WEENY_PLANET.
    enum class ZoomLevel {
        CREEPER_MODE,
        NORMAL,
        SUPER_WIDE,
        TINY_PLANET,
        TEENY_WEENY_PLANET;

        companion object {
            fun fromFOV(fov: Double) = when {
                fov < 0.1 -> CREEPER_MODE
                fov < 1.1 -> NORMAL
                fov < 2.1 -> SUPER_WIDE
                fov < CameraTimelineController.getMaxCameraFOV() -> TINY_PLANET
                else -> TEENY_WEENY_PLANET
            }
        }
    }

    // The values pushed on editStack; each has a branch in submitEdits, cancelEdits and
    // confirmCancelEdits.
    enum class EditState {
        EDIT_TOOLS_HOME,
        TRIM,
        SPEED,
        TUNE,
        LEVEL,
        CROP
    }

    // Runs from doFrame on each frame, after Animation.tic.
    abstract fun onChoreographerFrameCallback(renderTimeNanos: Long)

    // Called once from initControllers with the new level controller.
    open fun setLevelControllerListener(levelController: LevelController) {
    }

    // Called once from initialize, before saved edits are loaded into the controllers.
    open fun setTimelineObservers(frontController: CameraTimelineController, backController: CameraTimelineController) {
    }

    // Called by onSurfaceDestroyed after edits are persisted and before the video view and surface
    // are released.
    abstract fun releaseGL()

    companion object {
        // Margins in dp, converted with Metrics.dpToPxRounded where they are used.
        private const val INSET_MARGIN_DP = 10f
        private const val TOP_INSET_MARGIN_DP = 18f
        // A difference below this counts as no snap.
        private const val EPSILON = 1.0e-7

        private val INSETS_ANIMATION_DURATION = Time.initWithMillis(100)
        private val FRONTBACK_ANIMATION_DURATION = Time.initWithMillis(150)
    }

    // Returns the video view's back region, or a default Vector4D when there is no view.
    fun getVideoViewBackRegion(): Vector4D {
        videoView?.let {
            return it.getBackRegion(true)
        }
        return Vector4D()
    }
}
