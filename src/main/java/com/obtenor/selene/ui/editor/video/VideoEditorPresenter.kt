/*
 * Drives the video editor screen. It owns a VideoPlayer and, on each Choreographer callback, draws
 * the decoded frame through the shared renderer into the VideoView, setting the front and back
 * CameraTimelineControllers to that frame's presentation time. A long-press starts feature
 * tracking, which appends orientation samples to a tracking keyframe on every frame until the
 * tracker turns invalid or a scroll, scrub, FOV change or pause stops it. The trim, speed and
 * level tools push and pop states on the inherited edit stack and swap the view's tool menus.
 * initControllers must run before any path that builds the player, because the player reads the
 * lateinit TrimController.
 */
package com.obtenor.selene.ui.editor.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.os.Handler
import android.view.View

import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.AssertUtils
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.IOUtils
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.core.Animation
import com.obtenor.selene.core.Camera
import com.obtenor.selene.core.CameraKeyframe
import com.obtenor.selene.core.CameraRenderer
import com.obtenor.selene.core.CameraTimeline
import com.obtenor.selene.core.CameraTimelineController
import com.obtenor.selene.core.ExportView
import com.obtenor.selene.core.GLFeatureTracker
import com.obtenor.selene.core.GLFrameBuffer
import com.obtenor.selene.core.GLTexture
import com.obtenor.selene.core.PlayerTimeline
import com.obtenor.selene.core.Quaternion
import com.obtenor.selene.core.Vector2D
import com.obtenor.selene.core.Vector3D
import com.obtenor.selene.core.VideoView
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.helper.export.MediaExporter
import com.obtenor.selene.model.helper.export.threesixty.BaseThreeSixtyMetadataInjector
import com.obtenor.selene.model.helper.export.threesixty.ThreeSixtyPhotoMetadataInjector
import com.obtenor.selene.model.mediaedits.MediaEdits
import com.obtenor.selene.ui.editor.BaseEditorPresenter
import com.obtenor.selene.ui.editor.FrameDropCounter
import com.obtenor.selene.ui.editor.controller.LevelController
import com.obtenor.selene.ui.editor.controller.TrimController
import com.obtenor.selene.ui.editor.player.VideoPlayer
import com.obtenor.selene.ui.editor.timeline.TimelineKeyframeView
import com.obtenor.selene.ui.editor.timeline.TimelineSpeedPointSection
import com.obtenor.selene.ui.editor.timeline.TimelineView
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.BitmapUtils
import com.obtenor.selene.util.InternalBooleanSetting
import com.obtenor.selene.util.InternalSettings
import com.obtenor.selene.util.RyloDirectoryUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Class [VideoEditorPresenter] fetches media and displays in VideoEditor
 */
class VideoEditorPresenter(uiHandler: Handler, context: Context) : BaseEditorPresenter<VideoEditorView>(uiHandler, context),
    VideoPlayer.VideoPlayerListener, TrimController.Listener, LevelController.Listener, TimelineView.Listener,
    CurrentTimelineRetriever, TimelineView.ScrollStateListener, TimelineView.KeyTapListener,
    TimelineView.ScrubEventListener {

    companion object {
        /**
         * Length of the viewport pan in handleOnLongPress; the tracking keyframe is added only
         * after this pan finishes.
         */
        private val VIEWPORT_ANIMATION_DURATION = Time(150, TimeUnit.MILLISECONDS)
    }

    /**
     * Screen region returned by getCurrentRegion. The tracking paths assert that its type is
     * RECTANGLE and use the rect's center to place the tracking indicator.
     */
    data class CurrentRegion(val rect: Rect, val type: RegionType)
    enum class RegionType {
        OVAL,
        RECTANGLE
    }

    /**
     * Timed around each Choreographer frame. Once it reports that low-resolution mode is needed,
     * setLowResolutionCompatibilityMode is called with the context.
     */
    private val frameDropCounter = FrameDropCounter(0.4, 120)

    /**
     * PTS and texture of the most recently rendered frame. Tracking needs the PTS and
     * getBitmapStill re-renders this exact texture, so both stay null until a first frame is
     * drawn.
     */
    private var lastPresentationTime: AVTime? = null
    private var lastTexture: GLTexture? = null

    /**
     * True between a user-started timeline scroll and its end; taps and long-presses are ignored
     * while it is set.
     */
    private var isSeeking = false

    /**
     * Copied from the edits in initControllers and flipped by toggleStabilization. Long-press
     * tracking is refused while it is false, and getCurrentEdits writes it back.
     */
    internal var isStabilized = true

    /**
     * Created by initVideoPlayerIfNeeded only when null and set to null in onViewRemoved; most
     * handlers return early while it is null.
     */
    private var videoPlayer: VideoPlayer? = null

    /**
     * The tracker and the keyframe are normally set together. startTrackingFeature sets both,
     * stopTrackingIfActive clears both, and onRenderFrame appends samples only when both are set.
     */
    private var glFeatureTracker: GLFeatureTracker? = null
    private var currentTrackingKeyframe: CameraKeyframe? = null

    /**
     * Cleared in releaseGL so that the ring buffer is notified again after the next successful
     * swap.
     */
    private var hasRenderedFirstFrame = false
    private lateinit var trimController: TrimController

    /**
     * Position to restore when a player is built. It is seeded from the trim start in
     * initControllers, and updated from the player on pause and before export.
     */
    private var seekBeforeRestart : AVTime? = null

    /**
     * Keyframe picked on the timeline. While it is set, addOrRemoveCurrentKeyframe removes it
     * instead of adding a new one.
     */
    private var currentSelectedKeyframe: CameraKeyframe? = null

    private val frameAnimator = FrameAnimator()

    /**
     * Width and height of the last rendered texture, -1 until a frame is drawn. The height element
     * is passed to getExportView for both stills and video export.
     */
    private val lastFrameDimensions = intArrayOf(-1, -1)

    /**
     * Snapshot taken when the speed tool opens. It is compared on cancel and written back on a
     * confirmed cancel.
     */
    private var originalTimelineWhenEnteringSpeed: PlayerTimeline? = null

    /**
     * Each timeline's observer forwards its keyframe changes to the view, tagged FRONT or BACK so
     * that the matching timeline row is updated.
     */
    override fun setTimelineObservers(frontController: CameraTimelineController, backController: CameraTimelineController) {
        frontController.timeline.setObserver(CameraTimeline.CameraTimelineDelegate(getTimelineObserver(TimelineKeyframeView.TimelinePosition.FRONT)))
        backController.timeline.setObserver(CameraTimeline.CameraTimelineDelegate(getTimelineObserver(TimelineKeyframeView.TimelinePosition.BACK)))
    }

    override fun initControllers(edits: MediaEdits) {
        super.initControllers(edits)
        // Stabilization is applied to both timelines before trim and player setup, keeping each
        // camera's current orientation unless the front FOV is above 1.0.
        isStabilized = edits.isStabilized
        view?.setStabilizationButtonMode(isStabilized)
        setStabilizationAndOrientation(isStabilized, frontController, backController)

        // The code above used safe calls, but everything below needs the view, so a missing view
        // is a hard error here.
        val view = view ?: throw IllegalStateException("initControllers and view is null?!")
        if (InternalSettings.getInternalSettingsBoolean(context, InternalBooleanSetting.ShowRingBufferVisualizer)) {
            view.showRingbufferVisualizer()
        }
        // Only the first init seeds the restore point from the trim start; a later init keeps the
        // position saved on pause or export.
        if (seekBeforeRestart == null) {
            seekBeforeRestart = edits.trim.trimStart
        }
        // Built before initVideoPlayerIfNeeded runs, because that method reads currentTrim from
        // this controller.
        trimController = TrimController(asset.getDuration(), view.getTimeline(), edits.trim)
        trimController.setListener(this)
        // Clips at or below MIN_SPEED_DURATION get a disabled speed tool.
        if (asset.getDuration() <= PlayerTimeline.MIN_SPEED_DURATION) {
            view.setSpeedToolDisabled()
        }
        initVideoPlayerIfNeeded()
        // Loads the edits' player timeline into the timeline view, then refreshes the speed
        // indicator from that view's segments.
        view.getTimeline().setPlayerTimeline(edits.timeline)
        checkTimelapseModifiedIndicator()
    }

    override fun onSurfaceInitialized(aspectRatio: Double) {
        super.onSurfaceInitialized(aspectRatio)
    }

    override fun onExportFinishHelper() {
        // Thumbnails and the ring buffer resume. initVideoPlayerIfNeeded is then posted to the
        // main dispatcher, and it builds a player only if none exists and no export is running.
        super.onExportFinishHelper()
        view?.getTimeline()?.resumeGeneratingThumbnails()
        assetLoader.setUSBDataSourceRingbufferEnabled(true)
        launch(Dispatchers.Main) {
            initVideoPlayerIfNeeded()
        }
    }

    override fun setLevelControllerListener(levelController: LevelController) {
        levelController.setListener(this)
    }

    /**
     * Returns at once during photo or video export. Otherwise, when no player exists, it creates
     * one that starts at seekBeforeRestart (or the trim start) and is bounded by the trim. It
     * initializes the timeline view once, with this presenter as all five listeners, and moves
     * that view to the restore point.
     */
    private fun initVideoPlayerIfNeeded() {
        logger.i("initVideoPlayerIfNeeded $exportStatus")
        if (exportStatus == MediaExportStatus.EXPORTING_PHOTO || exportStatus == MediaExportStatus.EXPORTING_VIDEO) {
            return
        }
        if (videoPlayer == null) {
            videoPlayer = VideoPlayer(assetLoader, seekBeforeRestart ?: trimController.currentTrim.trimStart, trimController.currentTrim.trimStart, trimController.currentTrim.trimEnd, this)

            // view!! throws if this runs with no view attached.
            val view = view!!
            val timeline = view.getTimeline()
            timeline.visibility = View.VISIBLE
            logger.v("initTimeline")
            if (timeline.hasNotInitialized()) {
                timeline.initialize(asset.getVideoType(), assetLoader, asset.getDuration(),
                    trimController.currentTrim, seekBeforeRestart ?: trimController.currentTrim.trimStart,
                    this, this, this, this, this)
            }
            seekBeforeRestart?.let {
                timeline.performInternalMove(it)
            }
        }
    }

    /**
     * Animates both cameras back onto their timelines only when there is something to return to:
     * more than one point keyframe across both timelines, or any tracking keyframe. Example: one
     * front point keyframe and none elsewhere gives counts 1 and 0, so nothing is reset.
     */
    private fun resetCamerasIfNeeded() {
        val cumulativeFrontAndBackPointKeyframeCount = frontController.timeline.pointKeyframeCount + backController.timeline.pointKeyframeCount
        val cumulativeFrontAndBackTrackingKeyframeCount = frontController.timeline.trackingKeyframeCount + backController.timeline.trackingKeyframeCount
        if (cumulativeFrontAndBackPointKeyframeCount <= 1 && cumulativeFrontAndBackTrackingKeyframeCount == 0L) {
            return
        }
        Animation(0.15).perform(Animation.OnAnimationAction(fun () {
            frontController.resetCamera()
            backController.resetCamera()
        }))
    }

    override fun onHandleViewTapped(x: Float, y: Float) {
        logger.v("editorSurfaceView tap")
        // Taps are dropped during a user scroll so that play/pause does not toggle mid-seek.
        if (isSeeking) {
            logger.d("Ignoring onHandleViewTapped while seeking")
            return
        }
        // A null controller ends the tap before any UI change.
        val cameraController = getTimelineControllerForPosition(x, y) ?: return

        if (cameraController == frontController) {
            view?.showFrontTimeline()
        } else {
            view?.showBackTimeline()
        }
        // Recorded even in trim mode, so later keyframe edits and frame rendering use this camera.
        lastControllerPressed = cameraController


        if (getCurrentEditState() == EditState.TRIM) {
            return // trim mode is in effect
        }

        val videoPlayer = videoPlayer ?: return
        videoPlayer.togglePlayPause()
        // isPlaying is read after the toggle, so this branch runs when playback has just started
        // and the else branch runs when it has just paused.
        if (videoPlayer.isPlaying) {
            resetCamerasIfNeeded()
            view?.keepScreenOn()
            // The menus and timeline are hidden only if they have not already faded out; the
            // timeline stays visible while an edit tool is open.
            if (!hasFadedOut) {
                view?.animateTopMenuUp()
                view?.animateBottomMenuDown()
                if (!isEditing()) {
                    view?.slideOutTimeline()
                }
            }
        } else {
            // pressed pause
            setPausedUiState()
            stopTrackingIfActive()
        }
    }

    /**
     * Moves the viewport to the long-pressed point and starts tracking it with a tracking keyframe.
     */
    override fun handleOnLongPress(point: Vector2D, targetController: CameraTimelineController, isSplit: Boolean) {
        // The guards before the timeline switch change no UI, except in the unstabilized case,
        // which tells the view that keyframes are unsupported.
        if (isSeeking) {
            logger.d("No tracking while seeking")
            return
        }

        if (isEditing()) {
            logger.d("Editting. No keyframe menu")
            return
        }

        if (!isStabilized) {
            logger.d("Not stabilized. No keyframe menu")
            view?.notifyKeyframesNotSupportedUnstabilized()
            return
        }

        // A camera FOV at or above getMinTPCameraFOV refuses tracking.
        if (targetController.getCameraFOV() >= CameraTimelineController.getMinTPCameraFOV()) {
            logger.d("No tracking in TP")
            return
        }

        val videoPlayer = videoPlayer ?: return
        val videoView = videoView ?: return
        // At the last frame there are no further frames to track into.
        if (videoPlayer.isAtLastFrame) {
            logger.d("No tracking if at the end")
            return
        }

        if (targetController == frontController) {
            view?.showFrontTimeline()
        } else {
            view?.showBackTimeline()
        }

        val view = view ?: return
        val motionTrack = assetLoader.getMotionTrack()
        val camera = motionTrack.camera
        // Only dual-lens cameras can track; otherwise the view shows its unsupported message.
        if (!camera.isDualLens) {
            view.notifyKeyframesNotSupportedIn180()
            return
        }

        lastControllerPressed = targetController
        // Read before the pan. Its center is where the tracking indicator is placed once the
        // keyframe is added.
        val currentRegion = getCurrentRegion()
        AssertUtils.assertTrue(currentRegion.type == RegionType.RECTANGLE)

        val videoViewSize = Vector2D(videoView.width.toDouble(), videoView.height.toDouble())
        var rotatedPoint = point
        if (videoView.frontbackMode == 3 || videoView.frontbackMode == 4) {
            // offset the point by a quarter of the view size, forward for the front camera and backward for the back
            var x = point.x()
            var y = point.y()
            // Example: a view 1000 wide in landscape with the front target and a tap at x=100
            // gives x=350; the back target gives x=-150. In portrait the height is used on y
            // instead.
            val offsetSign = if (targetController == frontController) 0.25 else -0.25
            if (view.isInNormalLandscape() || view.isInReverseLandscape()) {
                x += videoViewSize.x() * offsetSign
            } else {
                y += videoViewSize.y() * offsetSign
            }
            rotatedPoint = Vector2D(x, y)
        }
        // Maps the screen point to a direction for this camera. A y component with magnitude
        // between 0.99 and 1.01 is treated as too close to a pole, and tracking is refused.
        val spherical = targetController.camera.unprojectPoint(rotatedPoint, videoViewSize)
        if (Math.abs(spherical.y) >= 0.99 && Math.abs(spherical.y) <= 1.01) {
            logger.d("Too close to a pole. Don't track")
            return
        }

        // Playback is paused before the pan. addTrackKeyframe toggles it back on once the keyframe
        // exists.
        if (videoPlayer.isPlaying) {
            videoPlayer.pause()
            setPausedUiState()
            stopTrackingIfActive()
        }

        // When the viewport animation completes, the tracking keyframe is added at the region's
        // center.
        this.animateViewport(targetController, VIEWPORT_ANIMATION_DURATION, spherical, {
            this.addTrackKeyframe(Vector2D(currentRegion.rect.centerX().toDouble(), currentRegion.rect.centerY().toDouble()))
        })
    }

    /**
     * Builds a timeline observer callback. Each non-null argument is mirrored to the view at the
     * given position; added and removed keyframes are also sent to analytics.
     */
    private fun getTimelineObserver(position: TimelineKeyframeView.TimelinePosition): ((CameraKeyframe?, Array<CameraKeyframe>?, Array<CameraKeyframe>?) -> Unit) {
        return { added, updated, removed ->
            if (added != null) {
                view?.addNewKeyframe(added, position)
                logger.v("added keyframe: from " + added.rangeStart + " to " + added.rangeEnd)
                logKeyframeAdded(added)
            }
            if (updated != null) {
                view?.updateKeyframes(updated, position)
                for (keyframe in updated) {
                    logger.v("updated keyframe: from " + keyframe.rangeStart + " to " + keyframe.rangeEnd)
                }
            }
            removed?.let {
                view?.removeKeyframes(it, position)
                for (keyframe in it) {
                    logger.v("updated keyframe: from " + keyframe.rangeStart + " to " + keyframe.rangeEnd)
                    logKeyframeDeleted(keyframe)
                }
            }
        }
    }

    private fun isTrackingKeyFrameActive(): Boolean {
        // Active only with a keyframe, a tracker that still reports valid, and a rendered frame
        // time. onRenderFrame ends tracking when a keyframe and a tracker exist but this is false.
        return currentTrackingKeyframe != null && glFeatureTracker?.isValid == true && lastPresentationTime != null
    }

    private fun logKeyframeAdded(keyframe: CameraKeyframe) {
        // The event is built inside async in the presenter's coroutine scope, and the resulting
        // Deferred is handed to Analytics.log.
        Analytics.log (async { Analytics.KeyframeAddEvent(getAnalyticsKeyframeType(keyframe)) })
    }

    override fun onTimelapseSegmentAdded() {
        Analytics.log (async { Analytics.TimelapseSegmentAddedEvent() })
    }

    private fun logKeyframeDeleted(keyframe: CameraKeyframe) {
        Analytics.log(async { Analytics.KeyframeDeleteEvent(getAnalyticsKeyframeType(keyframe)) })
    }

    private fun getAnalyticsKeyframeType(keyframe: CameraKeyframe): Analytics.KeyframeType {
        // Type 1 is what addOrRemoveCurrentKeyframe passes for point keyframes. Any other type,
        // such as the 0 passed by addTrackKeyframe, counts as FOLLOW.
        return if (keyframe.type == 1) {
            Analytics.KeyframeType.POINT
        } else {
            Analytics.KeyframeType.FOLLOW
        }
    }

    override fun hasAnyTinyPlanet(): Boolean {
        // True if either timeline has a keyframe in tiny planet.
        return frontController.timeline.anyKeyframeInTinyPlanet() || backController.timeline.anyKeyframeInTinyPlanet()
    }

    override fun onViewPaused() {
        videoPlayer?.pause()
        // The position is saved before codecs are released, so seekBeforeRestart holds where
        // playback stopped.
        videoPlayer?.currentPosition?.let {
            seekBeforeRestart = it
        }
        videoPlayer?.releaseCodecs()
        setPausedUiState()
        stopTrackingIfActive()
        super.onViewPaused()
    }

    override fun releaseGL() {
        glSurface?.makeCurrent()
        // Lets the next successful swap notify the ring buffer again.
        hasRenderedFirstFrame = false
    }

    override fun onViewRemoved() {
        view?.releaseTimeline()
        videoPlayer?.release()
        // Nulling the player makes every handler that needs it return early, and lets
        // initVideoPlayerIfNeeded build a fresh one later.
        videoPlayer = null
        super.onViewRemoved()
    }

    override fun onScrollFadeIn() {
        videoPlayer?.let {
            // Menus and timeline return only when paused and not editing. The timeline view is
            // reconciled with its scroll whenever a player exists.
            if (!it.isPlaying && !isEditing()) {
                view?.animateTopMenuBackDown()
                view?.animateBottomMenuBackUp()
                view?.slideInTimeline()
            }
            view?.getTimeline()?.reconcileViewWithCurrentScrollX()
        }
    }

    override fun onBuffering() {
        // Work is posted to uiHandler so that the view and player are touched on that handler's
        // thread; the buffering indicator is suppressed during video export.
        uiHandler.post {
            if (exportStatus != MediaExportStatus.EXPORTING_VIDEO) {
                view?.showBuffering()
            }
            videoPlayer?.startBuffering()
        }
    }

    override fun onNoLongerBuffering() {
        uiHandler.post {
            videoPlayer?.stopBuffering()
            view?.hideBuffering()
        }
    }

    override fun onScrollFadeOut() {
        super.onScrollFadeOut()
        if (!isEditing()) {
            view?.slideOutTimeline()
        }
        view?.animateBottomMenuDown()
    }

    override fun onScroll(targetController: CameraTimelineController) {
        // Dragging a camera ends tracking and shows the dragged camera's timeline.
        stopTrackingIfActive()
        if (targetController == frontController) {
            view?.showFrontTimeline()
        } else {
            view?.showBackTimeline()
        }
    }

    override fun onFovChange(cameraFOV: Double) {
        stopTrackingIfActive()
    }

    /**
     * Runs on each display frame. It pulls the next decoded frame and renders it only when both a
     * texture and a PTS exist, but frame-drop timing covers every call. While playing, the
     * timeline is locked to the player position.
     */
    override fun onChoreographerFrameCallback(renderTimeNanos: Long) {
        val videoPlayer = videoPlayer ?: return
        val glSurface = glSurface ?: return
        frameDropCounter.onStartRendering()

        // Select the EGL surface to render into.
        glSurface.makeCurrent()

        val result = videoPlayer.getNextFrame()
        if (result.texture != null && result.currentFramePTS != null) {
            onRenderFrame(result.texture, result.currentFramePTS)
        }

        frameDropCounter.onRenderingFinished()
        // Repeated slow frames switch the editor to low-resolution mode.
        if (frameDropCounter.shouldEnterLowResolutionMode()) {
            setLowResolutionCompatibilityMode(context)
        }

        if (videoPlayer.isPlaying) {
            view?.let {
                val currentPosition = videoPlayer.currentPosition
                it.lockAndMoveTimeline(currentPosition)
            }
        }
    }

    /**
     * Records the frame for stills and tracking, feeds the renderer, advances tracking, and sets
     * both controllers to the frame time before drawing. Buffers are swapped only when render
     * returns true. Without a pressed controller nothing is drawn.
     */
    private fun onRenderFrame(glTexture: GLTexture, framePts: AVTime) {
        val glSurface = glSurface ?: return
        val videoView = videoView ?: return
        val lastControllerPressed = lastControllerPressed ?: return

        // Select the EGL surface to render into.
        glSurface.makeCurrent()
        lastFrameDimensions[0] = glTexture.width
        lastFrameDimensions[1] = glTexture.height
        lastPresentationTime = framePts
        lastTexture = glTexture

        renderer.setTexture(glTexture, framePts)
        // Local copies let the null checks below smart-cast these mutable fields.
        val currentTrackingKeyframe = currentTrackingKeyframe
        val glFeatureTracker = glFeatureTracker
        if (currentTrackingKeyframe != null && glFeatureTracker != null) {
            if (isTrackingKeyFrameActive()) {
                // On each frame the tracker is moved using the motion-track warp for this PTS, and
                // a look-at orientation sample is appended at the pressed controller's current
                // FOV.
                glFeatureTracker.updateLocation(renderer, motionTrack.warpForPts(lastPresentationTime))
                currentTrackingKeyframe.appendSample(Quaternion.lookAt(glFeatureTracker.location), lastPresentationTime, lastControllerPressed.getCameraFOV())
            } else {
                // When tracking turns invalid, the keyframe is detached, the loss is logged,
                // playback pauses and the edits are persisted. The tracker itself stays set until
                // the next stopTrackingIfActive releases it.
                setIsTracking(null)
                Analytics.log(async { Analytics.TrackingLostEvent(currentTrackingKeyframe) })
                onTrackingLost()
                persistEdits()
            }
        }
        frontController.setCurrentTime(lastPresentationTime)
        backController.setCurrentTime(lastPresentationTime)

        // The presentation cameras are taken after setCurrentTime, so they match this frame.
        videoView.setFrontCamera(frontController.presentationCamera)
        videoView.setBackCamera(backController.presentationCamera)
        glSurface.makeCurrent()
        if (videoView.render(renderer, motionTrack.warpForPts(lastPresentationTime))) {
            glSurface.swapBuffers()
            // The ring buffer is notified once per GL lifetime, on the first successful swap.
            if (!hasRenderedFirstFrame) {
                assetLoader.setUSBDataSourceRingbufferHasRenderedFirstFrame()
                hasRenderedFirstFrame = true
            }
        }
    }

    override fun onPlayAgainFromStart() {
        view?.onPlayVideoFromStart()
    }

    override fun onPlayedUntilEnd() {
        setPausedUiState()
        stopTrackingIfActive()
    }

    override fun onScrub(time: AVTime) {
        logger.v("new scrub: " + time)
        stopTrackingIfActive()
        // Seeks in source time; the elapsed label shows target time as converted by
        // fromSourceTimeToTargetTime.
        videoPlayer?.seekTo(time)
        view?.let { view ->
            videoPlayer?.let { videoPlayer ->
                val translated = videoPlayer.fromSourceTimeToTargetTime(time)
                view.updateElapsedTimeLabel(translated)
            }
        }
    }

    override fun onNewTrimStart(time: AVTime) {
        // Stores the new start, updates the shown length, moves the playback start and seeks to
        // the new edge so that frame is displayed.
        trimController.currentTrim.trimStart = time
        videoPlayer?.let { videoPlayer ->
            view?.setTrimLength(trimController.currentTrim.targetDuration(videoPlayer))
            videoPlayer.setPlaybackStartTime(time)
            videoPlayer.seekTo(time)
            view?.let { view ->
                val translated = videoPlayer.fromSourceTimeToTargetTime(time)
                view.updateElapsedTimeLabel(translated)
            }
        }
    }

    override fun onNewTrimEnd(time: AVTime) {
        // Same steps as onNewTrimStart, applied to the end edge and the playback end.
        trimController.currentTrim.trimEnd = time
        videoPlayer?.let { videoPlayer ->
            view?.setTrimLength(trimController.currentTrim.targetDuration(videoPlayer))
            videoPlayer.setPlaybackEndTime(time)
            videoPlayer.seekTo(time)
            view?.let { view ->
                val translated = videoPlayer.fromSourceTimeToTargetTime(time)
                view.updateElapsedTimeLabel(translated)
            }
        }
    }

    override fun onKeyframeTapped(keyframe: CameraKeyframe) {
        val frontTimeline = frontController.timeline
        if (!frontTimeline.getStabilizationDisabled()) { // Back camera timeline should always have the same value
            // Moves the last pressed controller to the keyframe's start, rebuilt as an AVTime in
            // nanoseconds over a 1000000000 timescale, and resets its camera onto the timeline.
            lastControllerPressed?.setCurrentTime(AVTime.initWithNanos(keyframe.rangeStart.nanos(), 1000000000L))
            lastControllerPressed?.resetCamera()
        }
    }

    private fun startTrackingFeature(initialPosition: Vector3D, currentTrackingKeyframe: CameraKeyframe) {
        // Without a surface nothing starts. Any previous tracker is released with the surface
        // current, and a new one is seeded at the start direction before the keyframe is marked as
        // tracking.
        val glSurface = glSurface ?: return
        glSurface.makeCurrent()
        if (glFeatureTracker != null) {
            glFeatureTracker?.release()
        }
        glFeatureTracker = GLFeatureTracker(motionTrack.camera)
        glFeatureTracker?.location = initialPosition
        setIsTracking(currentTrackingKeyframe)
    }

    private fun stopTrackingIfActive() {
        // Does nothing when neither a keyframe nor a tracker is set. The keyframe is ended first
        // (view, orientation unlock, analytics), then the tracker is released with the GL surface
        // current; glSurface!! throws if a tracker exists without a surface.
        currentTrackingKeyframe?.let {
            setIsTracking(null)
            view?.unlockOrientation()
            view?.onTrackingStopped()
            Analytics.log(async { Analytics.TrackingStoppedEvent(it) })
        }
        glFeatureTracker?.let {
            glSurface!!.makeCurrent()
            it.release()
            glFeatureTracker = null
        }
    }

    private fun setIsTracking(newTrackingKeyframe: CameraKeyframe?) {
        // Keeps the timeline view's tracking flag in step with the field.
        view?.let {
            it.getTimeline()?.setIsTracking(newTrackingKeyframe != null)
        }
        this.currentTrackingKeyframe = newTrackingKeyframe
    }

    override fun getCurrentTimelineForTimelineView(): CameraTimeline? {
        // Falls back to the front timeline until a controller has been pressed.
        val targetController = lastControllerPressed ?: frontController
        return targetController.timeline
    }

    override fun onUserInitiatedTimelineScrollStartedOrContinued() {
        // Each start or continuation of a drag sets isSeeking, resets the cameras, disables the
        // ring buffer and acquires codecs, except during video export.
        // onUserInitiatedTimelineScrollEnded undoes the flag and the ring buffer change.
        if (exportStatus == MediaExportStatus.EXPORTING_VIDEO) {
            return
        }
        isSeeking = true
        resetCamerasIfNeeded()
        assetLoader.setUSBDataSourceRingbufferEnabled(false)
        videoPlayer?.acquireCodecs()
    }

    override fun onUserInitiatedTimelineScrollEnded() {
        isSeeking = false
        assetLoader.setUSBDataSourceRingbufferEnabled(true)
    }

    private fun setPausedUiState() {
        // Menus come back only outside editing, but the timeline always slides in. Any pending
        // scrollSettledAction is removed and hasFadedOut is cleared.
        if (!isEditing()) {
            view?.animateTopMenuBackDown()
            view?.animateBottomMenuBackUp()
        }
        view?.slideInTimeline()
        view?.getTimeline()?.reconcileViewWithCurrentScrollX()
        view?.doNotKeepScreenOn()
        uiHandler.removeCallbacks(scrollSettledAction)
        hasFadedOut = false
    }

    fun onShowElapsedTimeLabel(isInLandscape: Boolean) {
        // In landscape nothing changes. In portrait while editing, the menu of the tool on top of
        // the edit stack is hidden; onHideElapsedTimeLabel shows the same menu again.
        if (isInLandscape) {
                return
            }

        if (isEditing()) {
            when(editStack.peek()) {
                EditState.EDIT_TOOLS_HOME -> {
                    view?.hideEditToolsBottomMenu()
                }
                EditState.TRIM -> {
                    view?.hideTrimToolsMenu()
                }
                EditState.CROP -> {
                    removeCropBorder()
                    view?.hideCropToolsMenu()
                }
                EditState.SPEED -> {
                    view?.hideSpeedToolsMenu()
                }
                EditState.LEVEL -> {
                    view?.hideLevelToolsMenu()
                }
                else -> {
                    logger.w("onShowElapsedTimeLabel, shouldn't be here")
                }
            }
        }
    }

    fun onHideElapsedTimeLabel(isInLandscape: Boolean) {
        if (isInLandscape) {
            return
        }

        if (isEditing()) {
            when(editStack.peek()) {
                EditState.EDIT_TOOLS_HOME -> {
                    view?.showEditToolsBottomMenu()
                }
                EditState.TRIM -> {
                    view?.showTrimToolsMenu()
                }
                EditState.CROP -> {
                    // Re-adds the crop border that onShowElapsedTimeLabel removed before showing
                    // the crop menu.
                    addCropBorder()
                    view?.showCropToolsMenu(cropController.currentCrop)
                }
                EditState.SPEED -> {
                    view?.showSpeedToolsMenu()
                }
                EditState.LEVEL -> {
                    view?.showLevelToolsMenu()
                }
                else -> {
                    logger.w("onHideElapsedTimeLabel, shouldn't be here")
                }
            }
        }
    }

    override fun cycleFrontback() {
        super.cycleFrontback()
        // After cycling, modes 0 and 4 show the front timeline; other modes leave the shown
        // timeline as it is.
        if (frontbackController.currentFrontbackMode == 0 || frontbackController.currentFrontbackMode == 4) {
            view?.showFrontTimeline()
        }
    }

    fun addOrRemoveCurrentKeyframe(keyframeView: View, addKeyframeButtonCenter: Vector2D, endY : Float) {
        val controller = lastControllerPressed ?: frontController
        val player = videoPlayer ?: return

        // With a keyframe selected, the camera orientation read before removal is written back
        // after the reset animation starts, and the edits are persisted. Otherwise the button
        // animates toward the region, and on completion a type-1 keyframe is added at the position
        // read now, not at the moment the animation ends.
        if (currentSelectedKeyframe != null) {
            val camera = controller.camera
            val currentOrientation = camera.orientation
            controller.timeline.removeKeyframe(currentSelectedKeyframe)
            Animation(0.15).perform(Animation.OnAnimationAction {
                controller.resetCamera()
            })
            camera.orientation = currentOrientation
            persistEdits()
            currentSelectedKeyframe = null
        } else {
            val position = player.currentPosition
            frameAnimator.animateKeyframeForRegion(keyframeView, getCurrentRegion(), addKeyframeButtonCenter, endY, {
                controller.timeline.addKeyframe(controller.camera.orientation, position, 1, controller.getCameraFOV())
                persistEdits()
            })
        }
    }

    override fun preventInFlightLookPoints() {
        frameAnimator.cancelAnimation()
    }

    private fun getOptionsForStill(is360: Boolean): MediaExporter.Options? {
        // Options for a still: no audio, the current frontback mode, trim and tune, outro OFF and
        // no extra logging info. Returns null without a video view.
        val videoView = videoView ?: return null
        val orientation = videoView.orientation
        val displayRotation = VideoView.getDisplayRotation(orientation)
        val frontbackMode = frontbackController.currentFrontbackMode
        return MediaExporter.Options(is360,
            false,
            frontbackMode,
            trimController.currentTrim,
            tuneController.currentTune,
            VideoExportDialog.OutroOptions.OFF,
            displayRotation,
            null)
    }

    // renders the current frame as a still and resizes it if needed
    fun getStillPreview(): Bitmap? {
        val stillOptions = getOptionsForStill(false) ?: return null
        val exportView = getExportView(stillOptions, Asset.MediaType.PHOTO, lastFrameDimensions[1])
        val outputSize = exportView.getOutputSize()
        // The export view is released on every path, including when no still could be rendered.
        val renderedBitmap = getBitmapStill(stillOptions, exportView, outputSize) ?: run { exportView.release(); return null }
        val resizedBitmap = BitmapUtils.resizeBitmapIfNeeded(renderedBitmap)
        exportView.release()
        return resizedBitmap
    }

    /**
     * Writes the still as a JPEG at quality 100 to a new photo file, injects 360 metadata when
     * requested and registers the file with the media scanner. Returns the filename, or null when
     * no frame is available, metadata injection fails or an IOException is thrown; those failures
     * delete the file.
     */
    fun onTryCaptureStill(is360: Boolean): String? {
        val stillOptions = getOptionsForStill(is360) ?: return null
        val exportView = getExportView(stillOptions, Asset.MediaType.PHOTO, lastFrameDimensions[1])
        val outputSize = exportView.getOutputSize()
        val renderedBitmap = getBitmapStill(stillOptions, exportView, outputSize) ?: run { exportView.release(); return null }
        exportView.release()
        val capturedStillFilename = MediaExporter.getFilename(Asset.MediaType.PHOTO)
        val stillBitmapFile = File(capturedStillFilename)
        var fos: FileOutputStream? = null
        try {
            // If createNewFile returns false, the existing name is returned without writing
            // anything.
            if (!stillBitmapFile.createNewFile()) {
                return capturedStillFilename
            }
            fos = FileOutputStream(capturedStillFilename)
            renderedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            if (stillOptions.threeSixty) {
                val injector = ThreeSixtyPhotoMetadataInjector(capturedStillFilename, outputSize.x().toInt(), outputSize.y().toInt())
                if (injector.injectMetadata() != BaseThreeSixtyMetadataInjector.Error.NONE) {
                    // delete the file and return null
                    File(capturedStillFilename).delete()
                    return null
                }
            }
            MediaScannerConnection.scanFile(context, arrayOf(capturedStillFilename), null, null)
            logger.d("wrote $capturedStillFilename")
        } catch (e: IOException) {
            logger.e(e)
            File(capturedStillFilename).delete()
            return null
        } finally {
            // The bitmap is recycled and the stream is closed on every exit, including the early
            // returns inside the try.
            renderedBitmap.recycle()
            IOUtils.close(fos)
        }
        return capturedStillFilename
    }

    /**
     * Renders the last presented frame at its PTS through a separate renderer with optical flow and
     * the LUT turned on. Every GL object it creates is released before returning.
     */
    private fun getBitmapStill(options: MediaExporter.Options, exportView: ExportView, dimensions: Vector2D): Bitmap? {
        videoPlayer ?: return null
        val pts = lastPresentationTime ?: return null
        val texture = lastTexture ?: return null
        // glSurface!! throws if the surface is gone after the player and frame checks pass.
        val glSurface = glSurface!!
        glSurface.makeCurrent()

        val stillRenderer = CameraRenderer("rgba", motionTrack.camera)
        stillRenderer.setOpticalFlowEnabled(true)
        stillRenderer.setLutEnabled(true) // render with the LUT by default always
        stillRenderer.setColorAdjustments(options.colorAdjustments)

        // 360 output renders through an atlas camera.
        if (options.threeSixty) {
            stillRenderer.setCamera(Camera(Camera.TYPE_ATLAS))
        }
        // Target texture and framebuffer are sized to the export output. The framebuffer's bitmap
        // is vertically flipped before it is returned.
        val renderTexture = GLTexture(0, dimensions.x().toInt(), dimensions.y().toInt())
        val renderFrameBuffer = GLFrameBuffer(renderTexture)
        stillRenderer.setTexture(texture, pts)
        // Both cameras are taken from their timelines at this PTS, not from the live controllers.
        exportView.render(stillRenderer, pts.seconds(), renderFrameBuffer, motionTrack.warpForPts(pts), frontController.timeline.cameraForTime(pts), backController.timeline.cameraForTime(pts))
        val capturedStill = renderFrameBuffer.bitmap
        val capturedStillVertFlipped = BitmapUtils.verticallyFlipBitmap(capturedStill)
        stillRenderer.release()
        renderTexture.release()
        renderFrameBuffer.release()
        return capturedStillVertFlipped
    }

    override fun onKeyframeSelected(keyframe: CameraKeyframe) {
        // Selecting a keyframe switches addOrRemoveCurrentKeyframe into remove mode.
        currentSelectedKeyframe = keyframe
        view?.onKeyframeSelected()
    }

    override fun onNoKeyframeSelected() {
        currentSelectedKeyframe = null
        view?.onNoKeyframeSelected()
    }

    override fun onTimelapseSegmentSelected(timelapseSegment: TimelineSpeedPointSection) {
        view?.onTimelapseSegmentSelected(timelapseSegment)
    }

    override fun onNoTimelapseSegmentSelected() {
        view?.onNoTimelapseSegmentSelected()
    }

    fun isOnRyloAsset(): Boolean {
        return assetLoader.isOnRyloAsset()
    }

    override fun onNewTimeline(timeline: PlayerTimeline) {
        // The player receives the new timeline only when isOnRyloAsset is false; the motion track
        // always receives it, and the speed indicator is refreshed.
        if (!isOnRyloAsset()) {
            videoPlayer?.let {
                it.setTimeline(timeline)
            }
        }
        val motionTrack = assetLoader.getMedia().motionTrack
        motionTrack.setTimeline(timeline)
        checkTimelapseModifiedIndicator()
    }

    override fun getPlayerTimeline(): PlayerTimeline {
        // Prefers the timeline view's live timeline, falling back to the base class when no view
        // is attached.
        val timeline = view?.getTimeline()
        if (timeline != null) {
            return timeline.getCurrentAVTimeline()
        } else {
            return super.getPlayerTimeline()
        }
    }

    /**
     * Computes the start direction by rotating the unit z axis by the current orientation. It then
     * adds a type-0 keyframe at the current position with that orientation and FOV, starts the
     * tracker there and toggles playback. The orientation is captured before the reset animation,
     * so the keyframe keeps the view the user was looking at.
     */
    private fun addTrackKeyframe(lastKeyframeMenuPosition: Vector2D) {
        val videoPlayer = videoPlayer ?: return
        val controller = lastControllerPressed ?: return
        view?.animateTopMenuUp()
        val camera = controller.camera
        val currentOrientation = camera.orientation

        val startingCoords = currentOrientation.mul(Vector3D(0.0, 0.0, 1.0))
        Animation(0.15).perform(Animation.OnAnimationAction {
            controller.resetCamera()
        })
        val keyframe = controller.timeline.addKeyframe(currentOrientation, videoPlayer.getCurrentPosition(), 0, controller.getCameraFOV())
        controller.resetCamera()
        view?.notifyTrackingKeyFrameAdded()
        view?.onTrackingStarted(lastKeyframeMenuPosition)
        view?.keepScreenOn()
        startTrackingFeature(startingCoords, keyframe)
        // handleOnLongPress paused the player or found it paused, so this toggle starts playback.
        videoPlayer.togglePlayPause()
    }

    override fun onDeviceRotated(context: Context, rotation: Int) {
        super.onDeviceRotated(context, rotation)
        // One second after the rotation, if tracking is still active, the indicator moves to the
        // new region's center.
        DispatchQueue.onMainAfter(Time.initWithMillis(1000), Runnable {
            if (isTrackingKeyFrameActive()) {
                // move the tracking indicator to the center of the current region
                val currentRegion = getCurrentRegion()
                AssertUtils.assertTrue(currentRegion.type == RegionType.RECTANGLE)
                val landscapeRegionCenter = Vector2D(currentRegion.rect.centerX().toDouble(), currentRegion.rect.centerY().toDouble())
                view?.updateTrackingLocation(landscapeRegionCenter)
            }
        })
    }

    private fun onTrackingLost() {
        // Tracking loss pauses playback and returns the UI to its paused state.
        videoPlayer?.pause()
        setPausedUiState()
        view?.unlockOrientation()
        view?.onTrackingLost()
    }

    /**
     * Toggles stabilization in the Editor.
     */
    fun toggleStabilization() {
        // The flag is flipped before it is logged and applied, so every consumer sees the new
        // value.
        isStabilized = !isStabilized
        Analytics.log(async { Analytics.StabilizationToggledEvent(isStabilized) })
        setStabilizationAndOrientation(isStabilized, frontController, backController)
        view?.setStabilizationButtonMode(isStabilized)
        view?.notifyStabilizationChanged(isStabilized)
    }

    /**
     * Reads both orientations before changing stabilization and writes them back afterwards. The
     * front FOV alone decides whether both are restored.
     */
    private fun setStabilizationAndOrientation(isStabilized: Boolean, frontController: CameraTimelineController, backController: CameraTimelineController) {
        val frontOriginalOrientation = frontController.camera.orientation
        val backOriginalOrientation = backController.camera.orientation

        frontController.timeline.setStabilizationDisabled(!isStabilized)
        backController.timeline.setStabilizationDisabled(!isStabilized)

        // if the FOV is above 1.0, we are in a TP shot and do not want to re-apply the orientation after setting stabilization
        if (!(frontController.getCameraFOV() > 1.0)) {
            frontController.setCameraOrientation(frontOriginalOrientation)
            backController.setCameraOrientation(backOriginalOrientation)
        }
    }

    override fun backOutEditToolsHome() {
        super.backOutEditToolsHome()
        // After leaving the tools home, a playing video keeps the timeline hidden; a paused one
        // brings the menus back.
        videoPlayer?.let { player ->
            if (player.isPlaying) {
                view?.slideOutTimeline()
            } else {
                view?.animateTopMenuBackDown()
                view?.animateBottomMenuBackUp()
            }
        }
    }

    //////////////////////////////
    /// Trim Tool methods
    //////////////////////////////

    fun goToTrimTool() {
        // While TRIM is on top of the stack, taps stop toggling playback.
        editStack.push(EditState.TRIM)

        view?.hideEditToolsBottomMenu()
        view?.showTrimToolsMenu()

        trimController.enterTrim()
        Analytics.log(async { Analytics.TrimToolOpenedEvent() })
    }

    fun setStartTrimMode() {
        trimController.setStartTrimMode()
    }

    fun setEndTrimMode() {
        trimController.setEndTrimMode()
    }

    private fun checkTrimModifiedIndicator(trim: MediaEdits.TrimEdit) {
        // Compared with almostEquals against the default trim rather than with exact equality.
        if (trim.almostEquals(trimController.defaultTrim)) {
            view?.hideTrimModifiedIndicator()
        } else {
            view?.showTrimModifiedIndicator()
        }
    }

    override fun currentTrim(): MediaEdits.TrimEdit {
        return trimController.currentTrim
    }

    override fun onSubmitTrimEdits() {
        trimController.submitEdits()
        backOutTrim()
    }

    override fun onCancelTrimEdits() {
        // When cancelEdits returns false, a dismiss prompt is shown instead; confirming it calls
        // onConfirmCancelTrimEdits, which discards the edits and backs out.
        if (trimController.cancelEdits()) {
            backOutTrim()
        } else {
            view?.showDismissEditsPrompt()
        }
    }

    override fun onConfirmCancelTrimEdits() {
        trimController.confirmCancelEdits()
        backOutTrim()
    }

    private fun backOutTrim() {
        // Pops the TRIM state pushed by goToTrimTool.
        editStack.pop()
        view?.hideTrimToolsMenu()
        view?.showEditToolsBottomMenu()
    }

    /**
     * TrimController calls into this.
     */
    override fun onSetTrimUiState(trimMode: TrimController.TrimMode, trim: MediaEdits.TrimEdit) {
        when (trimMode) {
            TrimController.TrimMode.START -> {
                view?.highlightStartTrim()
            }
            TrimController.TrimMode.END -> {
                view?.highlightEndTrim()
            }
            else -> {}
        }
        checkTrimModifiedIndicator(trim)
        videoPlayer?.let {
            view?.setTrimLength(trim.targetDuration(it))
        }
    }

    //////////////////////////////
    /// End Trim Tool methods
    //////////////////////////////

    //////////////////////////////
    /// Timewarp Tool methods
    //////////////////////////////

    fun goToSpeedTool() {
        // Pushes SPEED; backOutSpeed pops it.
        editStack.push(EditState.SPEED)

        view?.hideEditToolsBottomMenu()
        view?.showSpeedToolsMenu()

        // Snapshot for cancel: equality with the current timeline decides whether anything
        // changed.
        originalTimelineWhenEnteringSpeed = view?.getTimeline()?.getCurrentAVTimeline()
        view?.getTimeline()?.reconcileViewWithCurrentScrollX()
        Analytics.log(async { Analytics.SpeedToolOpenedEvent() })
    }

    override fun onSubmitTimelapseEdits() {
        backOutSpeed()
    }

    override fun onCancelTimelapseEdits() {
        // hasn't made any edits, so back out
        val timeline = view?.getTimeline() ?: return
        // An unchanged timeline backs out at once; otherwise the user must confirm the discard.
        if (timeline.getCurrentAVTimeline() == originalTimelineWhenEnteringSpeed) {
            backOutSpeed()
        } else {
            view?.showDismissEditsPrompt()
        }
    }

    override fun onConfirmCancelTimelapseEdits() {
        // The snapshot is restored before backOutSpeed clears it.
        view?.getTimeline()?.setPlayerTimeline(originalTimelineWhenEnteringSpeed)
        backOutSpeed()
    }

    private fun backOutSpeed() {
        editStack.pop()
        originalTimelineWhenEnteringSpeed = null
        view?.hideSpeedToolsMenu()
        view?.showEditToolsBottomMenu()
        view?.getTimeline()?.reconcileViewWithCurrentScrollX()
    }

    private fun checkTimelapseModifiedIndicator() {
        val view = view ?: return
        val timelapseSegments = view.getTimeline().getTimelapseSegments()
        // Any segment with speed above 1 marks the speed tool as modified; segments at speed 1 or
        // below do not.
        if (timelapseSegments.any { it.speed > 1 }) {
            view.showSpeedModifiedIndicator()
        } else {
            view.hideSpeedModifiedIndicator()
        }

        view.updateTimelapseSegmentVisibility()
    }

    //////////////////////////////
    /// End Timewarp Tool methods
    //////////////////////////////

    //////////////////////////////
    /// Level Tool methods
    //////////////////////////////

    fun goToLevelTool() {
        // Pushes LEVEL; backOutLevel pops it.
        editStack.push(EditState.LEVEL)

        view?.hideEditToolsBottomMenu()
        view?.showLevelToolsMenu()
        Analytics.log(async { Analytics.LevelToolOpenedEvent() })
    }

    fun toggleHorizonLeveled() {
        levelController.toggleHorizonLeveled()
    }

    fun cycleRotation() {
        levelController.cycleRotation()
    }

    fun adjustRotation(fineTuneFactor: Float) {
        levelController.adjustRotation(fineTuneFactor)
    }

    override fun onSubmitLevelEdits() {
        levelController.submitEdits()
        backOutLevel()
    }

    override fun onCancelLevelEdits() {
        // Same flow as trim cancel: a false result shows the prompt, and onConfirmCancelLevelEdits
        // completes the discard.
        if (levelController.cancelEdits()) {
            backOutLevel()
        } else {
            view?.showDismissEditsPrompt()
        }
    }

    override fun onConfirmCancelLevelEdits() {
        levelController.confirmCancelEdits()
        backOutLevel()
    }

    private fun backOutLevel() {
        editStack.pop()
        view?.hideLevelToolsMenu()
        view?.showEditToolsBottomMenu()
    }

    private fun checkLevelModifiedIndicator(level: MediaEdits.LevelEdit) {
        if (level != LevelController.DEFAULT_LEVEL) {
            view?.showLevelModifiedIndicator()
        } else {
            view?.hideLevelModifiedIndicator()
        }
    }

    override fun onSetLevelUiState(level: MediaEdits.LevelEdit) {
        checkLevelModifiedIndicator(level)
        view?.setHorizonLeveledButtonState(level.isHorizonLevelOn)
        // fineTuneAngle is divided by a fixed constant before reaching the view. An angle equal to
        // the constant gives 1.0, and half of it gives 0.5.
        view?.setAngleTune(level.fineTuneAngle / 0.19634954084936207)
    }

    //////////////////////////////
    /// End Level Tool methods
    //////////////////////////////

    override fun getCurrentEdits(): MediaEdits {
        // Adds the stabilization flag and the current trim to the base edits.
        val edits = super.getCurrentEdits()
        edits.isStabilized = isStabilized
        edits.trim = trimController.currentTrim
        return edits
    }

    fun is360ExportSupportedForAsset(): Boolean {
        // The 5.8K video type checks its own device capability; every other type uses the general
        // 360 flag.
        return if (asset.getVideoType() == Asset.VideoType.VIDEO_360_5_8K) {
            DeviceCompatUtils.deviceCompatibility.canExport360_58k
        } else {
            DeviceCompatUtils.deviceCompatibility.canExport360
        }
    }

    /**
     * Builds the export options and estimates the output bytes from the trimmed target duration
     * and output size, aborting with an error if the SD card has less space. Otherwise it saves
     * the position, pauses, locks the timeline and orientation, and shows the export dialog.
     * Codecs and the ring buffer are released, and exportMedia starts, only from the dialog's
     * callback.
     */
    fun shareVideo(is360: Boolean, hasAudio: Boolean, outroOptions: VideoExportDialog.OutroOptions) {
        val videoView = videoView ?: return
        val videoPlayer = videoPlayer ?: return

        val view = view ?: return

        val extraExportLoggingInfo = getExtraExportLoggingInfo()

        val orientation = videoView.orientation
        val displayRotation = VideoView.getDisplayRotation(orientation)
        val frontbackMode = frontbackController.currentFrontbackMode
        val currentTrim = trimController.currentTrim
        val tuneEdit = tuneController.currentTune
        val options = MediaExporter.Options(is360, hasAudio, frontbackMode, currentTrim, tuneEdit, outroOptions, displayRotation, extraExportLoggingInfo)
        val exportPreparator = getExportView(options, Asset.MediaType.VIDEO, lastFrameDimensions[1])
        val outputSize = exportPreparator.getOutputSize()
        val estimatedDiskSize = MediaExporter.getEstimatedOutputSizeBytes(trimController.currentTrim.targetDuration(videoPlayer), outputSize.x().toInt(), outputSize.y().toInt(), hasAudio)
        val bytesAvailableOnSDCard = RyloDirectoryUtils.getBytesAvailableOnSDCard()
        // Example: an estimate of 500 MB with 400 MB free releases the export view and shows the
        // storage error.
        if (bytesAvailableOnSDCard < estimatedDiskSize) {
            exportPreparator.release()
            view.showOutOfStorageExportError()
            return
        }
        // Saved so that a player built after export can start from here.
        seekBeforeRestart = videoPlayer.getCurrentPosition()
        videoPlayer.pause()
        var currentPosition = videoPlayer.getCurrentPosition()
        view.lockAndMoveTimeline(currentPosition)
        view.lockOrientation()
        view.keepScreenOn()
        val mediaType = asset.getMediaType()
        view.showExportingMediaDialog(is360, hasAudio, mediaType, outroOptions, {
            view.getTimeline().stopGeneratingThumbnails()
            videoPlayer.releaseCodecs()
            assetLoader.setUSBDataSourceRingbufferEnabled(false)
            exportMedia(context, is360, options, exportPreparator)
        })
    }
}
