/*
 * A scrolling video timeline in which the horizontal scroll offset is the playhead: 30 dp of
 * content stand for one second, and half-width margins at both ends let time zero and the end both
 * reach the centred marker. Every scroll change is clamped to the bounds of the current TrimMode
 * and turned into a time for ScrubEventListener, then used to highlight keyframe icons, pick the
 * current speed segment and move the thumbnail recycler. Thumbnail cells, keyframe views and speed
 * segments are inserted just after three invisible placeholder views inside content, which fixes
 * their drawing layers below the trimmed-section overlays. initialize must run before moves,
 * keyframes or segments are used, and release undoes it; moves from outside set isLocked so they
 * do not echo back as scrubs. Long-press, move and tap events passed in from outside drag the
 * handles of speed segments and tracking sections, and auto-scroll the timeline near the screen
 * edges.
 */
package com.obtenor.selene.ui.editor.timeline

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.support.annotation.CallSuper
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.Range
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout

import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.AssertUtils
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.R
import com.obtenor.selene.core.Camera
import com.obtenor.selene.core.CameraKeyframe
import com.obtenor.selene.core.CameraRenderer
import com.obtenor.selene.core.GLContext
import com.obtenor.selene.core.PlayerTimeline
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.device.HapticManager
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetLoader
import com.obtenor.selene.model.mediaedits.MediaEdits
import com.obtenor.selene.thumbnail.AssetImageGenerator
import com.obtenor.selene.ui.editor.video.CurrentTimelineRetriever
import com.obtenor.selene.ui.editor.view.HorizontalScrollViewRecycler
import com.obtenor.selene.util.InternalBooleanSetting
import com.obtenor.selene.util.InternalSettings
import com.obtenor.selene.util.NaiveSortedList
import com.obtenor.selene.util.TimeUtils
import com.obtenor.selene.util.ViewUtils

import kotlin.math.roundToInt

/**
 * Implements TexAvailableListener so that each thumbnail cell calls back here once its surface
 * exists; see onSurfaceTextureAvailable.
 */
class TimelineView : RelativeLayout, TimelineCellView.TexAvailableListener {
    /**
     * Chosen once in initialize: PLACEHOLDER on low-RAM devices or when the asset loader's flag
     * asks for it, THUMBNAIL otherwise; UNKNOWN only before initialize runs.
     */
    enum class TimelineType {
        UNKNOWN,

        /**
         * Show a placeholder instead of thumbnails
         */
        PLACEHOLDER,

        /**
         * Render thumbnails on the timeline
         */
        THUMBNAIL
    }

    /**
     * Pixel scroll bounds for the playhead, taken from trimStart and trimEnd: a 2–8 s trim gives
     * the pixel sizes of 60 dp and 240 dp. Trim modes open one side, and saveTrimStart or
     * saveTrimEnd narrows it again.
     */
    private var minScroll: Int = 0
    private var maxScroll: Int = 0

    /**
     * Chooses the clamping rule in scrollListener and which ScrubEventListener method receives the
     * scrubbed time.
     */
    private var trimMode = TrimMode.SCRUB
    /**
     * Which keyframe set, FRONT or BACK, is visible and counts for selection and hit tests.
     */
    private var currentTimelinePosition = TimelineKeyframeView.TimelinePosition.FRONT

    // Timeline views
    private val scroller: HorizontalScrollView
    /**
     * The scrolled child: three placeholder anchors come first, cells, keyframe views and segments
     * are inserted right after them, and margins and trimmed overlays are appended later, so the
     * later children draw on top.
     */
    internal val content: RelativeLayout
    /**
     * Its width is set in initialize to the whole playback length in pixels, and endMargin is laid
     * out END_OF it, so it sets the scrollable width. Its LayoutParams object is shared with the
     * two other placeholders.
     */
    private val scrollerPlaceHolder: View
    /**
     * Invisible anchor: keyframe views are inserted right after it, above the thumbnail cells.
     */
    private val keyframePlaceHolder: View
    /**
     * Anchor for speed segments, which therefore draw above both keyframe views and thumbnail
     * cells.
     */
    private val timelapsePlaceHolder: View
    /**
     * Half the view width, so that at scrollX 0 the content's time zero lies under the centred
     * marker; keyframes, segments, cells and the start overlay are all placed END_OF it.
     */
    private val startMargin: View
    /**
     * Half the view width after the playback span, so the last frame can also be scrolled under
     * the centred marker.
     */
    private val endMargin: View

    /**
     * A 3 dp bar centred in this view above the scroller; it does not scroll, and the content
     * moves beneath it.
     */
    private val timelineMarker: View
    /**
     * Shown only in START mode, just before the marker; trimScissorsEnd mirrors it after the
     * marker in END mode.
     */
    private val trimScissorsStart: ImageView
    private val trimScissorsEnd: ImageView
    /**
     * Half-width tints over the left half in START mode and over the right half in END mode; they
     * do not scroll.
     */
    private val trimStartGuide: View
    private val trimEndGuide: View
    /**
     * Overlays inside content over the trimmed-away spans; their widths follow minScroll and the
     * pixel length past maxScroll.
     */
    private val trimmedSectionStart: View
    private val trimmedSectionEnd: View
    /**
     * Only created in THUMBNAIL mode; it is null in placeholder mode and after release, so every
     * use goes through ?.
     */
    internal var recyclerManager: HorizontalScrollViewRecycler<*>? = null

    // Timelapse segments
    private var currentTimelapseSegment: TimelineSpeedPointSection? = null
    /**
     * Lookups below take the first match in list() order, so that order decides which segment wins
     * when ranges touch.
     */
    private val timelapseSegments = NaiveSortedList<TimelineSpeedPointSection>()
    /**
     * Set by handleLongPress and cleared on ACTION_UP or ACTION_CANCEL; while it is set, MOVE
     * events drag its handle and checkForCurrentTimelapseSegmentAtPosition does nothing.
     */
    private var currentDraggableThing: CurrentDraggable? = null

    // Tracking points
    private val keyframesRendered = LinkedHashMap<CameraKeyframe, TimelineKeyframeView>()

    // Data
    private var isInitialized = false
    /**
     * Set by performExternalMove so that the next scroll event skips scrub and scroll-state
     * callbacks; that event clears it again.
     */
    private var isLocked = false
    /**
     * While true, ClickListener ignores taps on content.
     */
    private var isTracking = false
    /**
     * Worked out per video type in initialize and reused when resumeGeneratingThumbnails builds a
     * new generator.
     */
    private var shouldForceSoftwareThumbnailGeneration = true
    /**
     * Stops the 75% height reduction from being applied again if initialize runs more than once.
     */
    private var hasReducedSize = false

    // Specializations
    private var timelineType = TimelineType.UNKNOWN
    /**
     * Null in placeholder mode, after stopGeneratingThumbnails and after release; thumbnail
     * requests and cancellations are then skipped.
     */
    private var thumbnailGenerator: AssetImageGenerator? = null

    /**
     * Assigned in initialize; onSurfaceTextureAvailable and updateThumbnails read it, so neither
     * may run earlier.
     */
    internal lateinit var timelineRetriever: CurrentTimelineRetriever
    /**
     * initialize hands its scrubEventListener argument to TimelineViewInitializeListener and does
     * not store it here.
     */
    internal var scrubEventListener: ScrubEventListener? = null
    private var scrollStateListener: ScrollStateListener? = null
    private var listener: Listener? = null
    private lateinit var keyTapListener: KeyTapListener
    private var assetLoader: AssetLoader? = null
    /**
     * Upper clamp for getTimestampFromPXOffset and the source of the content width.
     */
    internal var playbackLength: AVTime = AVTime.zero()

    /**
     * Created in initialize and shared by every cell render; release frees both.
     */
    internal lateinit var glContext: GLContext
    internal lateinit var cellCameraRenderer: CameraRenderer

    /**
     * Set by performInternalMove so that the next performExternalMove call is dropped once.
     */
    private var hasPerformedInternalMove: Boolean = false

    /**
     * Moves NOT_INITIALIZED → INITIALIZING → INITIALIZED inside initialize, and back in release.
     */
    private var state = State.NOT_INITIALIZED

    /**
     * Fed by content's touch listener while listeners are attached; taps go to ClickListener.
     */
    private val gestureDetector: GestureDetector
    /**
     * Built once in init, then attached by setListeners and detached by tearDownListeners.
     */
    private val scrollListener: View.OnScrollChangeListener

    // Drag handling
    private var initialDragX: Float = 0.0f
    /**
     * Baseline saved on ACTION_DOWN together with initialDragX; the drag delta adds any scrolling
     * since then, so the handle keeps moving with auto-scrolled content.
     */
    private var initialDragScrollX: Int = 0
    // The copy of an event that the pending auto-scroll step replays; any later event replaces it.
    private var autoScrollEvent: MotionEvent? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Builds the tree: this view holds the scroller and the fixed overlays, and the scroller holds
     * content. The overlays and margins are only added at the first layout, once the width is
     * known.
     */
    init {
        gestureDetector = GestureDetector(context, ClickListener())

        scroller = HorizontalScrollView(context)
        scroller.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        scroller.isHorizontalScrollBarEnabled = false
        addView(scroller)

        content = RelativeLayout(context)
        trimStartGuide = View(context)
        trimStartGuide.setBackgroundColor(ContextCompat.getColor(context, R.color.trim_guides))
        trimStartGuide.visibility = View.GONE

        trimEndGuide = View(context)
        trimEndGuide.setBackgroundColor(ContextCompat.getColor(context, R.color.trim_guides))
        trimEndGuide.visibility = View.GONE

        startMargin = View(context)
        startMargin.setBackgroundColor(ContextCompat.getColor(context, R.color.trim_guides))
        startMargin.id = View.generateViewId()

        endMargin = View(context)
        endMargin.setBackgroundColor(ContextCompat.getColor(context, R.color.trim_guides))
        endMargin.id = View.generateViewId()

        // Shares the trim-guide colour with the margins, so time outside the clip looks the same
        // as the areas around it.
        scrollerPlaceHolder = View(context)
        scrollerPlaceHolder.setBackgroundColor(ContextCompat.getColor(context, R.color.trim_guides))
        scrollerPlaceHolder.id = View.generateViewId()

        keyframePlaceHolder = View(context)
        keyframePlaceHolder.id = View.generateViewId()

        timelapsePlaceHolder = View(context)
        timelapsePlaceHolder.id = View.generateViewId()

        // One LayoutParams object serves all three placeholders, so the width set on
        // scrollerPlaceHolder in initialize sizes the other two as well; the width is 0 until
        // then.
        val sPH = RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT)
        sPH.addRule(RelativeLayout.END_OF, startMargin.id)
        scrollerPlaceHolder.layoutParams = sPH
        keyframePlaceHolder.layoutParams = sPH
        timelapsePlaceHolder.layoutParams = sPH

        // The order of these three calls fixes the layers: cells go after the first placeholder,
        // keyframe views after the second, segments after the third.
        scroller.addView(content)
        content.addView(scrollerPlaceHolder)
        content.addView(keyframePlaceHolder)
        content.addView(timelapsePlaceHolder)

        timelineMarker = View(context)
        timelineMarker.id = View.generateViewId()
        timelineMarker.setBackgroundResource(R.drawable.small_rounded_corner)
        val tmp = RelativeLayout.LayoutParams(Metrics.dpToPx(3f).toInt(), MARKER_HEIGHT_PX)
        // -1 is RelativeLayout.TRUE, the value for rules that take no anchor id.
        tmp.addRule(RelativeLayout.CENTER_IN_PARENT, -1)
        timelineMarker.layoutParams = tmp

        trimScissorsStart = ImageView(context)
        trimScissorsStart.setImageResource(R.drawable.tool_trim_scissors_start)
        trimScissorsStart.visibility = View.GONE
        // Places the start scissors just before the marker, SCISSORS_MARGIN dp away from it.
        val tss = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        tss.addRule(RelativeLayout.CENTER_VERTICAL, -1)
        tss.addRule(RelativeLayout.START_OF, timelineMarker.id)
        tss.marginEnd = Metrics.dpToPx(SCISSORS_MARGIN).toInt()
        trimScissorsStart.layoutParams = tss

        trimScissorsEnd = ImageView(context)
        trimScissorsEnd.setImageResource(R.drawable.tool_trim_scissors_end)
        trimScissorsEnd.visibility = View.GONE

        // Its layout params are set later, in initializeTrimSections.
        trimmedSectionStart = View(context)
        trimmedSectionStart.setBackgroundColor(ContextCompat.getColor(context, R.color.trim_guides))

        trimmedSectionEnd = View(context)
        trimmedSectionEnd.setBackgroundColor(ContextCompat.getColor(context, R.color.trim_guides))
        // Places the end scissors just after the marker; the params are built here but assigned to
        // trimScissorsEnd below.
        val tse = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        tse.addRule(RelativeLayout.CENTER_VERTICAL, -1)
        tse.addRule(RelativeLayout.END_OF, timelineMarker.id)
        tse.marginStart = Metrics.dpToPx(SCISSORS_MARGIN).toInt()
        trimScissorsEnd.layoutParams = tse


        // Runs at the first layout pass, when width is known. Guides and margins get half of it,
        // and the overlays are added after the scroller so they draw above it, with the marker
        // last so it sits above guides and scissors. The listener removes itself so nothing is
        // added twice, and onMeasure keeps the widths current afterwards.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val p = RelativeLayout.LayoutParams(width / 2, RelativeLayout.LayoutParams.MATCH_PARENT)
                p.addRule(RelativeLayout.ALIGN_PARENT_START)
                trimStartGuide.layoutParams = p
                val p2 = RelativeLayout.LayoutParams(width / 2, RelativeLayout.LayoutParams.MATCH_PARENT)
                p2.addRule(RelativeLayout.ALIGN_PARENT_END)
                trimEndGuide.layoutParams = p2
                addView(trimStartGuide)
                addView(trimEndGuide)
                addView(trimScissorsStart)
                addView(trimScissorsEnd)
                addView(timelineMarker)
                // On a 1080-px-wide view each margin is 540 px, so content is 540 + length + 540
                // px wide and every scrollX from 0 to the length in pixels puts some time under
                // the centre.
                val m = RelativeLayout.LayoutParams(width / 2, RelativeLayout.LayoutParams.MATCH_PARENT)
                startMargin.layoutParams = m
                val m2 = RelativeLayout.LayoutParams(width / 2, RelativeLayout.LayoutParams.MATCH_PARENT)
                m2.addRule(RelativeLayout.END_OF, scrollerPlaceHolder.id)
                endMargin.layoutParams = m2
                content.addView(startMargin)
                content.addView(endMargin)

                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Every scroll change passes through here. An out-of-range position is pulled back and the
        // handler returns, because setting scrollX fires this listener again with the corrected
        // value, and that second call does the work.
        scrollListener = OnScrollChangeListener { _, scrollX, _, _, _ ->
            when (trimMode) {
                // Plain scrubbing stays inside the saved trim on both sides.
                TrimMode.SCRUB -> {
                    when {
                        scrollX < minScroll -> {
                            scroller.scrollX = minScroll
                            return@OnScrollChangeListener
                        }
                        scrollX > maxScroll -> {
                            scroller.scrollX = maxScroll
                            return@OnScrollChangeListener
                        }
                    }
                }
                // Only the upper side is limited: the start may come no closer than MIN_TRIM (1 s,
                // 30 dp) to maxScroll, so the kept part stays at least a second long. minScroll is
                // 0 in this mode.
                TrimMode.START -> {
                    val maxTrimStart = maxScroll - getPxOffsetFromTimestamp(MIN_TRIM)
                    if (scrollX > maxTrimStart) {
                        scroller.scrollX = maxTrimStart
                        return@OnScrollChangeListener
                    }
                }
                // Mirror of START: the end stays at least MIN_TRIM after minScroll, and maxScroll
                // is Int.MAX_VALUE in this mode.
                TrimMode.END -> {
                    val minTrimEnd = minScroll + getPxOffsetFromTimestamp(MIN_TRIM)
                    if (scrollX < minTrimEnd) {
                        scroller.scrollX = minTrimEnd
                        return@OnScrollChangeListener
                    }
                }
            }

            // Keyframe and segment state follows every accepted position, user-driven or
            // programmatic.
            updateHighlightedKeyframes(scrollX)
            checkForCurrentKeyframe(scrollX)
            checkForCurrentTimelapseSegmentAtPosition(scrollX)
            // A programmatic move uses up the lock here and reports nothing. User scrolls notify
            // the scrub listener, restart the 50 ms stop check and tell scrollStateListener.
            if (isLocked) {
                isLocked = false
            } else {
                notifyListenerForNewScrub(scrollX)
                checkIfUserStillScrolling(scrollX)
                scrollStateListener?.onUserInitiatedTimelineScrollStartedOrContinued()
            }

            // The recycler is moved for both kinds of scroll, so cells follow playback as well as
            // dragging.
            recyclerManager?.onNewScrollPosition(scrollX)
        }
    }

    fun getPlaybackLength(): AVTime {
        return playbackLength
    }

    /**
     * Converts scrollX to a time, clamped to [0, playbackLength] at timescale 1000, and routes it
     * by trimMode.
     */
    private fun notifyListenerForNewScrub(scrollX: Int) {
        val newPosition = getTimestampFromPXOffset(scrollX, playbackLength)
        when (trimMode) {
            TrimMode.SCRUB -> scrubEventListener?.onScrub(newPosition)
            TrimMode.START -> scrubEventListener?.onNewTrimStart(newPosition)
            TrimMode.END -> scrubEventListener?.onNewTrimEnd(newPosition)
        }
    }

    /**
     * Each call cancels the pending check and schedules a new one 50 ms later. If the scroller has
     * moved by then, it checks again from the new position; only a 50 ms window without movement
     * reports the end. The handler lives in the companion object, so
     * removeCallbacksAndMessages(null) also cancels checks posted by other instances.
     */
    private fun checkIfUserStillScrolling(scrollX: Int) {
        scrollStoppedHandler.removeCallbacksAndMessages(null)
        scrollStoppedHandler.postDelayed({
            if (scrollX != scroller.scrollX) {
                checkIfUserStillScrolling(scroller.scrollX)
            } else {
                scrollStateListener?.onUserInitiatedTimelineScrollEnded()
            }
        }, 50)
    }

    /**
     * Keeps margins and guides at half the measured width after the first layout; ?. skips views
     * whose params are not set yet.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = measuredWidth
        startMargin.layoutParams?.width = w / 2
        endMargin.layoutParams?.width = w / 2
        trimStartGuide.layoutParams?.width = w / 2
        trimEndGuide.layoutParams?.width = w / 2
    }

    /**
     * A change in display width, such as rotation, changes how many cells fit: a 1080-px display
     * with 60-px cells gives 18.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        val numVisibleCells = Metrics.getDisplayWidth() / CELL_WIDTH
        recyclerManager?.onLayoutSizeChanged(numVisibleCells)
    }

    /**
     * Must run before moves, keyframes or segments are used. It picks placeholder or thumbnail
     * mode, creates the GL context and renderer shared by cells, sizes content to playbackLength,
     * turns the trim into scroll bounds and attaches listeners; the initial seek waits for
     * content's next layout.
     */
    fun initialize(
        videoType: Asset.VideoType,
        assetLoader: AssetLoader,
        playbackLength: AVTime,
        trim: MediaEdits.TrimEdit,
        initialSeek: AVTime,
        timelineRetriever: CurrentTimelineRetriever,
        listener: TimelineView.Listener,
        scrollStateListener: ScrollStateListener,
        scrubEventListener: ScrubEventListener,
        keyFrameTapListener: KeyTapListener
    ) {
        this.assetLoader = assetLoader
        this.playbackLength = playbackLength
        this.listener = listener
        this.timelineRetriever = timelineRetriever
        this.scrollStateListener = scrollStateListener
        this.keyTapListener = keyFrameTapListener

        shouldForceSoftwareThumbnailGeneration = DeviceCompatUtils.shouldForceSoftwareThumbnailGenerationForEditorTimeline(videoType)
        val numVisibleCells = Metrics.getDisplayWidth() / CELL_WIDTH
        // Placeholder mode shows one static view instead of rendered cells and creates no
        // recycler.
        if (DeviceCompatUtils.isLowRamDevice(context) || assetLoader.isOnRyloAsset) {
            timelineType = TimelineType.PLACEHOLDER
            val placeholderView = PlaceholderTimelineView(context)
            // Spans from startMargin to endMargin, the same extent as the cells it replaces.
            val rlp = RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT)
            rlp.addRule(RelativeLayout.END_OF, startMargin.id)
            rlp.addRule(RelativeLayout.START_OF, endMargin.id)
            placeholderView.layoutParams = rlp
            // Inserted right after scrollerPlaceHolder, on the cells' layer below keyframes and
            // segments.
            val index = content.indexOfChild(scrollerPlaceHolder)
            content.addView(placeholderView, index + 1)

            if (!hasReducedSize) {
                // Scales this view's current layout height, so it relies on layout params already
                // being set; hasReducedSize stops a second call from shrinking it again.
                layoutParams.height = (layoutParams.height * .75).toInt()
                hasReducedSize = true
            }
        } else {
            timelineType = TimelineType.THUMBNAIL
            // Thumbnails are generated at CELL_SURFACE_WIDTH × CELL_SURFACE_HEIGHT, with caching
            // taken from an internal setting.
            thumbnailGenerator = AssetImageGenerator(context, assetLoader, Size(CELL_SURFACE_WIDTH, CELL_SURFACE_HEIGHT), InternalSettings.getInternalSettingsBoolean(context, InternalBooleanSetting.ThumbnailCache), shouldForceSoftwareThumbnailGeneration)
            // One recycler item per started second (getNumberOfThumbnails), sized by how many
            // cells fit on the display.
            recyclerManager = HorizontalScrollViewRecycler(2, numVisibleCells, getNumberOfThumbnails(), TimelineCellRowCallback())
        }

        state = State.INITIALIZING
        glContext = GLContext()
        val camera = Camera(Camera.TYPE_ATLAS)
        cellCameraRenderer = CameraRenderer(FORMAT_RGBA, camera)

        isInitialized = true
        // The shared params object also sizes the keyframe and segment placeholders.
        scrollerPlaceHolder.layoutParams.width = getPxOffsetFromTimestamp(this.playbackLength)
        recyclerManager?.initialize()

        // An ordered trim becomes the scroll bounds. A reversed trim is logged and the bounds are
        // opened to 0..Int.MAX_VALUE, which leaves the scroller's own range as the limit.
        if (trim.trimStart <= trim.trimEnd) {
            minScroll = getPxOffsetFromTimestamp(trim.trimStart)
            maxScroll = getPxOffsetFromTimestamp(trim.trimEnd)
        } else {
            logger.e("trimStart > trimEnd!!!! This should not happen.")
            minScroll = 0
            maxScroll = Int.MAX_VALUE
        }

        // Trim overlays need the margins' ids, which exist from init, and the listeners go on only
        // after all state is ready.
        initializeTrimSections(trim, this.playbackLength)
        setListeners()
        // The initial seek needs laid-out content, so it is left to this listener on content's
        // next global layout.
        content.viewTreeObserver.addOnGlobalLayoutListener(TimelineViewInitializeListener(this, initialSeek, scrubEventListener))

        // Set before that layout happens, so showNewTimeline already works in the meantime.
        state = State.INITIALIZED
    }

    /**
     * Removing first lets this run again without adding a child that already has a parent, which
     * addView rejects. For a 10 s clip trimmed to 2–8 s, both overlays are the pixel size of 60
     * dp.
     */
    private fun initializeTrimSections(trimEdit: MediaEdits.TrimEdit, playbackLength: AVTime) {
        content.removeView(trimmedSectionStart)
        content.removeView(trimmedSectionEnd)
        val trimS = RelativeLayout.LayoutParams(getPxOffsetFromTimestamp(trimEdit.trimStart), RelativeLayout.LayoutParams.MATCH_PARENT)
            .apply {
                addRule(RelativeLayout.END_OF, startMargin.id)
            }
        trimmedSectionStart.layoutParams = trimS
        // Covers the span from trimEnd to the end, anchored before endMargin.
        val trimE = RelativeLayout.LayoutParams(getPxOffsetFromTimestamp(playbackLength - trimEdit.trimEnd), RelativeLayout.LayoutParams.MATCH_PARENT)
            .apply {
                addRule(RelativeLayout.START_OF, endMargin.id)
            }
        trimmedSectionEnd.layoutParams = trimE
        content.addView(trimmedSectionStart)
        content.addView(trimmedSectionEnd)
    }

    /**
     * Jumps to the trim start as an external move, then updates the recycler directly.
     */
    fun onPlayVideoFromStart() {
        performExternalMove(getTimestampFromPXOffset(minScroll, playbackLength))
        recyclerManager?.onNewScrollPosition(scroller.scrollX)
    }

    /**
     * For moves that come from outside, such as playback. Right after performInternalMove one call
     * is swallowed and the flag cleared; otherwise isLocked makes the resulting scroll event skip
     * scrub notifications.
     */
    fun performExternalMove(time: AVTime) {
        if (hasPerformedInternalMove) {
            hasPerformedInternalMove = false
            return
        }
        isLocked = true
        moveTo(time, false)
    }

    /**
     * Used when this view picks the time itself, such as a keyframe tap: the scroll events are
     * reported as scrubs, and the next external move is ignored once.
     */
    fun performInternalMove(time: AVTime, animated: Boolean = false) {
        hasPerformedInternalMove = true
        moveTo(time, animated)
    }

    private fun moveTo(time: AVTime, animated: Boolean = false) {
        // Requests outside the bounds land on them: 9 s under a 2–8 s trim goes to the 8 s offset.
        val desiredPxOffset =
            getPxOffsetFromTimestamp(time).coerceIn(minScroll, maxScroll)
        // An animated move uses smoothScrollTo and so produces a series of scroll events instead
        // of one.
        if (animated) {
            scroller.smoothScrollTo(desiredPxOffset, scroller.scrollY)
        } else {
            scroller.scrollX = desiredPxOffset
        }
    }

    fun showFrontTimeline() {
        showNewTimeline(TimelineKeyframeView.TimelinePosition.FRONT)
    }

    fun showBackTimeline() {
        showNewTimeline(TimelineKeyframeView.TimelinePosition.BACK)
    }

    private fun showNewTimeline(newTimelinePosition: TimelineKeyframeView.TimelinePosition) {
        // Ignored until initialize has finished and when the requested timeline is already shown.
        if ((state != State.INITIALIZED) || (currentTimelinePosition == newTimelinePosition))
            return

        currentTimelinePosition = newTimelinePosition

        // Cells are refreshed because their rendering depends on the shown timeline.
        recyclerManager?.refresh()

        // Swaps keyframe visibility by position; entries that are not Views are skipped by the as?
        // cast.
        keyframesRendered.values.apply {
            filter { it.position != newTimelinePosition }
                .forEach {
                    (it as? View)?.visibility = View.GONE
                }
            filter { it.position == newTimelinePosition }
                .forEach {
                    (it as? View)?.visibility = View.VISIBLE
                }
        }
    }

    fun refresh() {
        recyclerManager?.refresh()
    }

    /**
     * Rebuilds the generator dropped by stopGeneratingThumbnails and refreshes cells so they ask
     * for thumbnails again; does nothing in placeholder mode or before initialize has set
     * assetLoader.
     */
    fun resumeGeneratingThumbnails() {
        if (timelineType == TimelineType.THUMBNAIL && assetLoader != null) {
            thumbnailGenerator = AssetImageGenerator(context, assetLoader!!, Size(CELL_SURFACE_WIDTH, CELL_SURFACE_HEIGHT), InternalSettings.getInternalSettingsBoolean(context, InternalBooleanSetting.ThumbnailCache), shouldForceSoftwareThumbnailGeneration)
            recyclerManager?.refresh()
        }
    }

    /**
     * Releases and drops the generator; cell binds and recycles then skip generator calls through
     * ?.
     */
    fun stopGeneratingThumbnails() {
        if (timelineType == TimelineType.THUMBNAIL) {
            thumbnailGenerator?.release(true)
            thumbnailGenerator = null
        }
    }

    /**
     * Returns at once if never initialized or already released. Listeners go first so no scroll
     * event reaches the recycler or generator while they are freed; state returns to
     * NOT_INITIALIZED so initialize may run again.
     */
    fun release() {
        if (state == State.NOT_INITIALIZED) {
            return
        }
        logger.v("release")
        tearDownListeners()
        thumbnailGenerator?.release(false)
        thumbnailGenerator = null

        state = State.NOT_INITIALIZED

        recyclerManager?.release()
        recyclerManager = null

        // isInitialized checks keep release from throwing on lateinit fields that were never
        // assigned.
        if (::cellCameraRenderer.isInitialized) {
            cellCameraRenderer.release()
        }
        if (::glContext.isInitialized) {
            glContext.release()
        }
    }

    /**
     * Hides guides and scissors and shows both overlays. minScroll and maxScroll stay as they are,
     * so after a trim mode it is the matching save call that restores the bound.
     */
    fun setScrubMode() {
        trimStartGuide.visibility = View.GONE
        trimScissorsStart.visibility = View.GONE
        trimmedSectionStart.visibility = View.VISIBLE
        trimEndGuide.visibility = View.GONE
        trimScissorsEnd.visibility = View.GONE
        trimmedSectionEnd.visibility = View.VISIBLE
        trimMode = TrimMode.SCRUB
    }

    /**
     * Opens the lower bound to 0 so trimmed-away time can be scrolled into view, and hides the
     * start overlay that would cover it; scrollListener's MIN_TRIM rule supplies the upper limit.
     */
    fun setTrimStartMode() {
        trimStartGuide.visibility = View.VISIBLE
        trimScissorsStart.visibility = View.VISIBLE
        trimmedSectionStart.visibility = View.GONE
        trimEndGuide.visibility = View.GONE
        trimScissorsEnd.visibility = View.GONE
        trimmedSectionEnd.visibility = View.VISIBLE
        minScroll = 0
        trimMode = TrimMode.START
    }

    /**
     * Int.MAX_VALUE leaves the content width as the only upper limit while the end is chosen.
     */
    fun setTrimEndMode() {
        trimStartGuide.visibility = View.GONE
        trimScissorsStart.visibility = View.GONE
        trimmedSectionStart.visibility = View.VISIBLE
        trimEndGuide.visibility = View.VISIBLE
        trimScissorsEnd.visibility = View.VISIBLE
        trimmedSectionEnd.visibility = View.GONE
        maxScroll = Int.MAX_VALUE
        trimMode = TrimMode.END
    }

    /**
     * The current scroll becomes the start bound, capped at maxScroll; the overlay width equals
     * minScroll directly, since both count pixels from the content start.
     */
    fun saveTrimStart() {
        minScroll = scroller.scrollX.coerceAtMost(maxScroll)
        trimmedSectionStart.layoutParams.also {
            it.width = minScroll
            trimmedSectionStart.layoutParams = it
        }
    }

    /**
     * The overlay width is the total content pixels minus maxScroll: a 10 s clip saved at 8 s
     * gives px(300 dp) − px(240 dp).
     */
    fun saveTrimEnd() {
        // make sure this doesn't go below minScroll
        maxScroll = scroller.scrollX.coerceAtLeast(minScroll)
        trimmedSectionEnd.layoutParams.also {
            it.width = (getPxOffsetFromTimestamp(playbackLength) - maxScroll)
            trimmedSectionEnd.layoutParams = it
        }
    }

    fun hasNotInitialized() = state == State.NOT_INITIALIZED

    /**
     * One cell per started second: 4.5 s gives 4 + 1 = 5 cells for seconds 0–4. An exact 4.0 s
     * also gives 5, and the last one gets zero width in setLayoutParamsHelper.
     */
    private fun getNumberOfThumbnails(): Int = playbackLength.seconds().toInt() + 1

    /**
     * Both ends are inclusive, so a time on a shared boundary matches whichever segment comes
     * first in list order.
     */
    private fun getTimelapseSegmentForTime(time: AVTime): TimelineSpeedPointSection? {
        for (timelapseSegment in timelapseSegments.list()) {
            if (time >= timelapseSegment.rangeStart && time <= timelapseSegment.rangeEnd) {
                return timelapseSegment
            }
        }
        return null
    }

    /**
     * The latest-starting segment that starts strictly before time, by the segments' own ordering;
     * null if there is none.
     */
    private fun getPreviousTimelapseSegment(time: AVTime) : TimelineSpeedPointSection? {
        printTimelapseSegments()
        return timelapseSegments
            .filter { it.rangeStart < time }
            .sorted()
            .lastOrNull()
    }

    /**
     * Passing rangeStart together with the strict < leaves current itself out.
     */
    private fun getPreviousTimelapseSegment(current: TimelineSpeedPointSection) : TimelineSpeedPointSection? {
        return getPreviousTimelapseSegment(current.rangeStart)
    }

    /**
     * The earliest segment that starts strictly after time.
     */
    private fun getNextTimelapseSegment(time: AVTime): TimelineSpeedPointSection? {
        printTimelapseSegments()
        return timelapseSegments
            .filter { it.rangeStart > time }
            .sorted()
            .firstOrNull()
    }

    /**
     * Passing rangeEnd leaves out current and any segment that starts inside it.
     */
    private fun getNextTimelapseSegment(current: TimelineSpeedPointSection): TimelineSpeedPointSection? {
        return getNextTimelapseSegment(current.rangeEnd)
    }

    /**
     * Replaces every segment view with views built from the player timeline. A null timeline or
     * null segments leaves the list empty and returns without notifying the listener.
     */
    fun setPlayerTimeline(playerTimeline: PlayerTimeline?) {
        for (segment in timelapseSegments.list()) {
            content.removeView(segment)
        }

        timelapseSegments.clear()

        if (playerTimeline?.segments == null) {
            return
        }

        // The previous segment's end on the target timeline, so targetEnd − previousSegmentEnd is
        // this segment's target duration.
        var previousSegmentEnd = 0L
        for ((index, segment) in playerTimeline.segments.withIndex()) {
            // Speed is the source duration over the duration this segment takes on the target timeline.
            val segmentSpeed = (segment.sourceDuration / (segment.targetEnd - previousSegmentEnd)).toInt()
            // Only faster-than-normal segments get a view: 4000 source units over 1000 target
            // units gives speed 4, while ratios below 2 become 1 or 0 after toInt and are skipped.
            if (segmentSpeed > 1) {
                // The view spans source time in playerTimeline.timeScale, and motionBlur is read
                // at the same index as the segment.
                addSegmentBetweenThumbnailsAndTrimMarks(
                    TimelineSpeedPointSection(
                        context,
                        AVTime(segment.sourceStart, playerTimeline.timeScale),
                        AVTime(segment.sourceStart + segment.sourceDuration, playerTimeline.timeScale),
                        segmentSpeed, playerTimeline.motionBlur[index], startMargin
                    ), false
                )
            }

            // Skipped segments still advance the target position, so the next duration is measured
            // correctly.
            previousSegmentEnd = segment.targetEnd
        }

        // Re-selects keyframes and segments for the current position, then publishes the rebuilt
        // timeline once more after the per-segment notifications.
        reconcileViewWithCurrentScrollX()
        onTimelapseSegmentsChanged()
    }

    /**
     * Needs a listener (the !! throws otherwise) and a playhead outside every segment. The bounds
     * are the neighbouring segments clipped to the trim, then narrowed to 5 s each side of the
     * playhead.
     */
    private fun getRangeForTimelapseSegmentAtCurrentTime(): Range<AVTime> {
        val listener = this.listener!!
        val currentTime = getTimestampFromPXOffset(scroller.scrollX, playbackLength)
        AssertUtils.assertTrue(getTimelapseSegmentForTime(currentTime) == null)
        val previousSegment = getPreviousTimelapseSegment(currentTime)
        val lowerBound = AVTime.max(previousSegment?.rangeEnd ?: listener.currentTrim().trimStart, listener.currentTrim().trimStart)
        val nextSegment = getNextTimelapseSegment(currentTime)
        val upperBound = AVTime.min(nextSegment?.rangeStart ?: listener.currentTrim().trimEnd, listener.currentTrim().trimEnd)
        val nearRange = AVTime.initWithSeconds(5.0, currentTime.timeScale())
        // At 12 s with a 0–30 s trim, a segment ending at 9 s and one starting at 20 s: lower =
        // max(max(9, 0), 7) = 9 and upper = min(min(20, 30), 17) = 17.
        return Range(AVTime.max(lowerBound, currentTime - nearRange), AVTime.min(upperBound, currentTime + nearRange))
    }

    /**
     * Fills the free range around the playhead at the given speed, shows its handles and makes it
     * current.
     */
    fun addNewTimelapseSegment(speed: Int) {
        val range = getRangeForTimelapseSegmentAtCurrentTime()
        val newSegment = TimelineSpeedPointSection(
            context,
            range.lower,
            range.upper,
            speed,
            false,
            startMargin
        )
        addSegmentBetweenThumbnailsAndTrimMarks(newSegment, true)
        setCurrentTimelapseSegment(newSegment)
    }

    /**
     * Insertion right after timelapsePlaceHolder puts the segment above cells and keyframe views
     * but below the margins and overlays appended later. User-added segments animate into
     * EDITING_HANDLES; loaded ones switch to VIEWING without animation.
     */
    private fun addSegmentBetweenThumbnailsAndTrimMarks(timelineSpeedPointSegment: TimelineSpeedPointSection, wasUserActivated: Boolean) {
        timelapseSegments.add(timelineSpeedPointSegment)

        val index = content.indexOfChild(timelapsePlaceHolder)
        content.addView(timelineSpeedPointSegment, index + 1)

        // The listener gets the new timeline before the segment's editing state is updated;
        // without a listener the state stays as the segment was built.
        onTimelapseSegmentsChanged()

        listener?.apply {
            if (wasUserActivated) {
                Draggable.updateEditingState(
                    timelineSpeedPointSegment, TimelineSpeedPointSection.EditingState.EDITING_HANDLES, currentTrim()
                )
                onTimelapseSegmentAdded()
            } else {
                Draggable.updateEditingState(
                    timelineSpeedPointSegment, TimelineSpeedPointSection.EditingState.VIEWING, currentTrim(), false
                )
            }
        }
    }

    /**
     * Asserts that no segments exist, then covers 0 to playbackLength regardless of the trim.
     */
    fun timelapseEntireVideo(speed: Int) {
        AssertUtils.assertTrue(timelapseSegments.list().isEmpty())
        val timelapseSegmentForEntireTimeline =
            TimelineSpeedPointSection(context, AVTime.zero(), playbackLength, speed, false, startMargin)
        addSegmentBetweenThumbnailsAndTrimMarks(timelapseSegmentForEntireTimeline, true)
        setCurrentTimelapseSegment(timelapseSegmentForEntireTimeline)
    }

    fun timelapseSegmentCount(): Int {
        return timelapseSegments.list().size
    }

    /**
     * Requires a current segment. It clears the selection, so the listener gets
     * onNoTimelapseSegmentSelected, and then publishes the new timeline.
     */
    fun removeCurrentTimelapseSegment() {
        val segment = currentTimelapseSegment
        AssertUtils.assertTrue(segment != null)
        timelapseSegments.remove(segment!!)
        content.removeView(segment)
        setCurrentTimelapseSegment(null)
        onTimelapseSegmentsChanged()
    }

    /**
     * Type 0 becomes a TimelineKeyframeSection and type 1 a TimelineKeyframeIcon; any other type
     * returns before anything is recorded.
     */
    fun addNewKeyframe(added: CameraKeyframe, position: TimelineKeyframeView.TimelinePosition) {
        val view: TimelineKeyframeView =
            when (added.type) {
                0 -> {
                    TimelineKeyframeSection(context)
                }
                1 -> {
                    TimelineKeyframeIcon(context)
                }
                else -> {
                    return
                }
            }
        view.cameraKeyframe = added
        view.position = position
        // Keyed by the keyframe, so updateKeyframes and removeKeyframes can find the view again.
        keyframesRendered[added] = view
        view.setUpLayout(startMargin)

        // True when the keyframe belongs to the timeline that is not shown; the view then stays
        // GONE until showNewTimeline switches over.
        val isOtherPositionShown =
            ((position == TimelineKeyframeView.TimelinePosition.FRONT) &&
                    (currentTimelinePosition == TimelineKeyframeView.TimelinePosition.BACK)) ||
                    ((position == TimelineKeyframeView.TimelinePosition.BACK) &&
                            (currentTimelinePosition == TimelineKeyframeView.TimelinePosition.FRONT))

        (view as View).apply {
            // Starts GONE and goes right after keyframePlaceHolder, so a newer keyframe view sits
            // below older ones in drawing order.
            visibility = View.GONE
            content.addView(
                this,
                content.indexOfChild(keyframePlaceHolder) + 1
            )

            // A shown keyframe grows from scale 0 to 1 over 200 ms; Draggable ones then drop to
            // EDITING_NO_HANDLES without animation once the growth ends.
            if (!isOtherPositionShown) {
                scaleX = 0f
                scaleY = 0f
                visibility = View.VISIBLE
                animate()
                    .scaleY(1f)
                    .scaleX(1f)
                    .setDuration(200)
                    .withEndAction {
                        if (this is Draggable) {
                            listener?.also {
                                Draggable.updateEditingState(
                                    this, TimelineSpeedPointSection.EditingState.EDITING_NO_HANDLES, it.currentTrim(), false
                                )
                            }
                        }
                    }
                    .start()
            }

            // Before layout an icon's bounds are zero, so the scroll-driven checks could not find
            // it under the marker; they are re-run once, on its first layout.
            if (this is TimelineKeyframeIcon) {
                // Refresh highlight and selection once the icon has been laid out.
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        updateHighlightedKeyframes(scroller.scrollX)
                        checkForCurrentKeyframe(scroller.scrollX)
                        checkForCurrentTimelapseSegmentAtPosition(scroller.scrollX)
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
        // Tells the listener right away which keyframe, if any, is under the marker now.
        refreshCurrentSelectedKeyframe()
    }

    fun refreshCurrentSelectedKeyframe() {
        checkForCurrentKeyframe(scroller.scrollX)
    }

    /**
     * Keyframes never added here are skipped by mapNotNull; each view redraws itself from its
     * keyframe.
     */
    fun updateKeyframes(updated: Array<CameraKeyframe>) {
        val keyframeViews = updated.mapNotNull { keyframesRendered[it] }
        keyframeViews.forEach { it.update() }
    }

    /**
     * Views slide down over 250 ms and leave content only afterwards. Map entries go at once, so
     * lookups through keyframesRendered stop finding them during the animation.
     */
    fun removeKeyframes(removed: Array<CameraKeyframe>) {
        val keyframeViews = removed.mapNotNull { keyframesRendered[it] }
        keyframeViews.filterIsInstance<View>().forEach {
            ViewUtils.translateDownAndHide(it, Time.initWithMillis(250)) {
                content.removeView(it)
            }
        }

        removed.forEach {
            keyframesRendered.remove(it)
        }
    }

    fun setIsTracking(newIsTracking: Boolean) {
        this.isTracking = newIsTracking
    }

    /**
     * Showing re-attaches scroll and touch listeners; slideOut detaches them and clears tracking
     * selection, so a hidden timeline reports no scrubs.
     */
    fun slideIn() {
        ViewUtils.translateUpAndShow(this)
        setListeners()
    }

    fun slideOut() {
        ViewUtils.translateDownAndHide(this)
        tearDownListeners()
        unSelectAllTrackingKeyframe()
    }

    /**
     * content's touch events go only to gestureDetector, whose return value decides whether
     * content consumes them.
     */
    private fun setListeners() {
        scroller.setOnScrollChangeListener(scrollListener)
        content.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
    }

    private fun tearDownListeners() {
        scroller.setOnScrollChangeListener(null)
        content.setOnTouchListener(null)
    }

    /**
     * The marker's position in content coordinates is scrollX + startMargin.width, and a view
     * matches if its left()..right() span holds it, edges included. Only views on the given
     * timeline count, and minByOrNull picks one when several match.
     */
    private fun findKeyframeForScrollPositionFromList(scrollX: Int, position: TimelineKeyframeView.TimelinePosition, keyframeIcons: List<TimelineKeyframeView>): TimelineKeyframeView? {
        return keyframeIcons
            .filter { it.position == position }
            .filter { scrollX + startMargin.width >= it.left() && scrollX + startMargin.width <= it.right() }
            .minByOrNull { Math.abs (scrollX - (it.right() + it.left()) / 2)}
    }

    /***
     * Finds the keyframe that represents the current point in the front and back timelines and marks them as highlighted.
     */
    private fun updateHighlightedKeyframes(scrollX: Int) {
        // Reads icons from content's children rather than keyframesRendered, so icons still
        // animating out are included.
        val keyframeIcons = (0 until content.childCount)
            .map { content.getChildAt(it) }
            .filterIsInstance<TimelineKeyframeIcon>()

        val stillFrontKeyframes = findKeyframeForScrollPositionFromList(scrollX, TimelineKeyframeView.TimelinePosition.FRONT, keyframeIcons)
        (stillFrontKeyframes as? TimelineKeyframeIcon)?.setHighlighted()
        val stillBackKeyframes = findKeyframeForScrollPositionFromList(scrollX, TimelineKeyframeView.TimelinePosition.BACK, keyframeIcons)
        (stillBackKeyframes as? TimelineKeyframeIcon)?.setHighlighted()

        // At most one icon per timeline is highlighted; every other icon is set back to normal.
        keyframeIcons.filter { it != stillFrontKeyframes && it != stillBackKeyframes }.forEach { it.setNormal() }
    }

    /**
     * Checks to see if there is a keyframe that represents the current point in the timeline.
     * If so, updates the listener to notify everyone that that keyframe is now selected.
     * Should be run on every scroll update.
     */
    private fun checkForCurrentKeyframe(scrollX: Int) {
        // Only the shown timeline counts. The listener is told on every call, even when the answer
        // has not changed.
        val keyframeViews = (0 until content.childCount)
            .map { content.getChildAt(it) }
            .filterIsInstance<TimelineKeyframeView>()
        val selectedKeyframe =
            findKeyframeForScrollPositionFromList(scrollX, currentTimelinePosition, keyframeViews)
        if (selectedKeyframe != null) {
            listener?.onKeyframeSelected(selectedKeyframe.cameraKeyframe)
        } else {
            listener?.onNoKeyframeSelected()
        }
    }

    /**
     * Updates the state of all the speed point segments so that the correct handles are showing.
     * DO NOT call this if you don't have a listener because the listener is
     * needed to know if speed points handles should be shown.
     */
    private fun updateAllTimelapseSegmentUIState() {
        // Uses currentTimelapseSegment if set, otherwise the segment under the playhead. The
        // caller runs this before setCurrentTimelapseSegment, so a segment still held as current
        // keeps its handles for that pass.
        val timelapseSegment = currentTimelapseSegment ?: getTimelapseSegmentForTime(getTimestampFromPXOffset(scroller.scrollX, playbackLength))
        listener?.also { l ->
            val edit = l.currentTrim()
            timelapseSegments.list().forEach {
                when {
                    // Outside speed editing every segment is VIEWING; in speed editing the chosen
                    // one gets handles and the others are shown without them.
                    !l.isEditingSpeed() -> {
                        Draggable.updateEditingState(it, TimelineSpeedPointSection.EditingState.VIEWING, edit)
                    }
                    it == timelapseSegment -> {
                        Draggable.updateEditingState(
                            it, TimelineSpeedPointSection.EditingState.EDITING_HANDLES, edit
                        )
                    }
                    else -> {
                        Draggable.updateEditingState(
                            it, TimelineSpeedPointSection.EditingState.EDITING_NO_HANDLES, edit
                        )
                    }
                }
            }
        }
    }

    /**
     * Updates the active speed point segment (the segment that is a the playhead), called every scroll
     *
     * If the playhead isn't currently on a speed point, and we're in editing mode, check to see if we can snap to a segment.
     */
    private fun checkForCurrentTimelapseSegmentAtPosition(scrollX: Int) {
        // Skipped while a handle is being dragged, so the dragged segment stays selected.
        if (currentDraggableThing != null)
            return

        var selectedSegment = getTimelapseSegmentForTime(getTimestampFromPXOffset(scrollX, playbackLength))
        // The snap only acts when nothing lies under the playhead; if it selects a neighbour it
        // has already set states and the current segment, so this returns.
        if (selectedSegment == null && snapToNearestTimelineSegment(selectedSegment)) {
            return
        }

        updateAllTimelapseSegmentUIState()
        setCurrentTimelapseSegment(selectedSegment)
    }

    /**
     * Acts only in speed editing with no segment under the playhead. If the free room there is
     * shorter than MIN_SEGMENT_TIME, the nearer neighbour is selected instead; otherwise it
     * returns false.
     */
    private fun snapToNearestTimelineSegment(timelapseSegment: TimelineSpeedPointSection?): Boolean {
        val l = listener ?: return false
        if (!l.isEditingSpeed()) {
            return false
        }
        if (timelapseSegment != null) {
            return false
        }
        val currentDesiredTime = getTimestampFromPXOffset(scroller.scrollX, playbackLength)
        // The null check above keeps this call's no-segment assertion true.
        val rangeForCurrentSegment = getRangeForTimelapseSegmentAtCurrentTime()
        val availableRoomBetweenSegments = rangeForCurrentSegment.upper - rangeForCurrentSegment.lower

        if (availableRoomBetweenSegments.seconds() < TimelineSpeedPointSection.MIN_SEGMENT_TIME.seconds()) {
            val prev = getPreviousTimelapseSegment(currentDesiredTime)
            val next = getNextTimelapseSegment(currentDesiredTime)
            when {
                // prev!! holds because the first branch already covers both being null.
                prev == null && next == null -> return false
                next == null -> selectTimelapseItem(prev!!)
                prev == null -> selectTimelapseItem(next)
                // Picks the nearer side: in a free range of 10.0–10.4 s with the playhead at 10.3
                // s, 0.1 < 0.3 so next is selected.
                rangeForCurrentSegment.upper - currentDesiredTime <
                        currentDesiredTime - rangeForCurrentSegment.lower -> selectTimelapseItem(next)
                else -> selectTimelapseItem(prev)
            }

            return true
        }

        return false
    }

    /**
     * A cell renders only once its surface exists; without a current timeline it stays blank until
     * updateThumbnails or a refresh renders it.
     */
    override fun onSurfaceTextureAvailable(timelineCellView: TimelineCellView) {
        val timeline = timelineRetriever.getCurrentTimelineForTimelineView() ?: return
        timelineCellView.render(glContext, cellCameraRenderer, timeline)
    }

    /**
     * Cell position stands for second position: it starts that many 30 dp steps after startMargin
     * and is CELL_WIDTH wide, except the last, which covers only the rest: for 4.5 s, cell 4 is
     * 0.5 × dpToPx(30) wide, and a whole-second length gives it zero width.
     */
    private fun setLayoutParamsHelper(view: View, position: Int) {
        val thumbnailTime = AVTime.initWithSeconds(position.toDouble(), playbackLength.timeScale())
        val width = if (position == getNumberOfThumbnails() - 1) {
            ((playbackLength - thumbnailTime).seconds() * Metrics.dpToPx(30f)).toInt()
        } else {
            CELL_WIDTH
        }

        // The cast holds because content is a RelativeLayout, and addView without params gives
        // children RelativeLayout.LayoutParams.
        val rlp = (view.layoutParams as RelativeLayout.LayoutParams)
        rlp.width = width
        rlp.marginStart = getPxOffsetFromTimestamp(AVTime.initWithMillis(thumbnailTime.millis(), 1000))
        rlp.addRule(RelativeLayout.END_OF, startMargin.id)
        view.layoutParams = rlp
    }

    /**
     * Asks for one image at position seconds; the result arrives through ThumbnailCallback.
     * Nothing is requested while the generator is null.
     */
    private fun loadThumbnailForPosition(position: Int) {
        val thumbnailTimes = mutableListOf(AVTime.initWithSeconds(position.toDouble(), playbackLength.timeScale()))
        thumbnailGenerator?.generateImagesAsynchronouslyForTimes(thumbnailTimes, ThumbnailCallback(this))
    }

    /**
     * Needs a recycler, which exists only in thumbnail mode, and a current timeline. It re-syncs
     * the recycler to the scroll position, then re-renders every live cell with the shared GL
     * objects.
     */
    private fun updateThumbnails() {
        val recyclerManager = recyclerManager ?: return
        val timeline = timelineRetriever.getCurrentTimelineForTimelineView() ?: return

        recyclerManager.onNewScrollPosition(scroller.scrollX)

        recyclerManager.getAllItems().forEach { cellRow ->
            (cellRow.view as? TimelineCellView)?.render(
                glContext,
                cellCameraRenderer,
                timeline
            )
        }
    }

    /**
     * Brings thumbnails, keyframe highlight and selection and segment selection in line with
     * scrollX without waiting for a scroll event, as setPlayerTimeline needs.
     */
    fun reconcileViewWithCurrentScrollX() {
        updateThumbnails()
        updateHighlightedKeyframes(scroller.scrollX)
        checkForCurrentKeyframe(scroller.scrollX)
        checkForCurrentTimelapseSegmentAtPosition(scroller.scrollX)
    }

    /**
     * For RIGHT, a cell goes once its left edge is more than two cell widths past scrollPosition +
     * display width: with a 1080-px display, scroll 0 and 60-px cells, a cell at left 1300 goes
     * because 1080 < 1300 − 120.
     */
    private fun shouldRowBeRecycledHelper(
        view: View,
        itemPosition: Int,
        scrollPosition: Int,
        scrollDirection: HorizontalScrollViewRecycler.ScrollDirection
    ): Boolean {
        val bufferSize = Metrics.getDisplayWidth()

        return when (scrollDirection) {
            HorizontalScrollViewRecycler.ScrollDirection.RIGHT -> scrollPosition + Metrics.getDisplayWidth() < view.left - view.width * 2

            // For LEFT, item 3 with 60-px cells on a 1080-px display goes once scrollPosition > 60
            // × 5 + 540 = 840.
            HorizontalScrollViewRecycler.ScrollDirection.LEFT -> scrollPosition > CELL_WIDTH * (itemPosition + 2) + bufferSize / 2
        }
    }

    enum class TrimMode {
        SCRUB,
        START,
        END
    }

    interface ScrollStateListener {

        /**
         * Will be called when it is determined that the user is actively interacting with
         * the timeline view
         */
        fun onUserInitiatedTimelineScrollStartedOrContinued()

        /**
         * Will be called when scrolling has stopped for 50 ms after an interaction has started.
         */
        fun onUserInitiatedTimelineScrollEnded()
    }

    /**
     * currentTrim, isEditingSpeed and isEditing are asked on demand; the rest are callbacks.
     * Keyframe and segment selection callbacks fire on every scroll check, not only when the
     * selection changes.
     */
    interface Listener {
        fun onKeyframeSelected(keyframe: CameraKeyframe)
        fun onNoKeyframeSelected()
        fun onNewTimeline(timeline: PlayerTimeline)
        fun currentTrim(): MediaEdits.TrimEdit
        fun isEditingSpeed(): Boolean
        fun isEditing(): Boolean
        fun onTimelapseSegmentAdded()
        fun onTimelapseSegmentSelected(timelapseSegment: TimelineSpeedPointSection)
        fun onNoTimelapseSegmentSelected()
    }

    /**
     * Exactly one method per user scroll event, chosen by trimMode; times are at timescale 1000
     * and within [0, playbackLength].
     */
    interface ScrubEventListener {
        fun onScrub(time: AVTime)
        fun onNewTrimStart(time: AVTime)
        fun onNewTrimEnd(time: AVTime)
    }

    /**
     * Reached only by taps on TimelineKeyframeIcon views, after the playhead has been sent there.
     */
    interface KeyTapListener{
        fun onKeyframeTapped(keyframe: CameraKeyframe)
    }

    /**
     * Connects HorizontalScrollViewRecycler to content: it creates, positions, clears and removes
     * the thumbnail cell views.
     */
    inner class TimelineCellRowCallback :
        HorizontalScrollViewRecycler.RowCallback<TimelineCellView> {
        override fun onCreateViewHolder(): TimelineCellView {
            logger.v("TimelineCellRowCallback, onCreateViewHolder, index=${content.indexOfChild(scrollerPlaceHolder) + 1}")
            val timelineCellView = TimelineCellView(context, this@TimelineView)
            // New cells go just after scrollerPlaceHolder, so they draw beneath keyframes and
            // segments.
            content.addView(timelineCellView, content.indexOfChild(scrollerPlaceHolder) + 1)
            return timelineCellView
        }

        override fun onBindViewHolder(view: TimelineCellView, position: Int) {
            logger.v("TimelineCellRowCallback, onBindViewHolder, position=$position")
            // Layout comes first so the cell sits at its second before the thumbnail request goes
            // out.
            this@TimelineView.setLayoutParamsHelper(view, position)
            this@TimelineView.loadThumbnailForPosition(position)
        }

        override fun onViewHolderRecycled(view: TimelineCellView, position: Int) {
            view.clearSurfaceView()
            // Cancels generation for the same time loadThumbnailForPosition asked for at this
            // position.
            thumbnailGenerator?.cancelGenerationForTimes(mutableListOf(AVTime.initWithSeconds(position.toDouble(), playbackLength.timeScale())))
        }

        override fun onViewHolderDeleted(view: TimelineCellView) {
            content.removeView(view)
        }

        override fun shouldRowBeRecycled(
            view: TimelineCellView,
            itemPosition: Int,
            scrollPosition: Int,
            scrollDirection: HorizontalScrollViewRecycler.ScrollDirection
        ): Boolean {
            return shouldRowBeRecycledHelper(
                view,
                itemPosition,
                scrollPosition,
                scrollDirection
            )
        }
    }

    private inner class ClickListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true on down lets the detector go on to report the tap.
         */
        override fun onDown(e: MotionEvent?): Boolean {
            return true
        }

        /**
         * e.x is in content coordinates, since the detector is fed by content's touch listener, so
         * it compares straight against child left and right. Taps do nothing while tracking or
         * editing speed, and false is returned when nothing is hit.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (isTracking) {
                return false
            }
            listener?.also {
                if (it.isEditingSpeed()) {
                    return false
                }
            }

            val keyframes = (0 until content.childCount)
                .map { content.getChildAt(it) }

            // Sections are tested before icons; a section hit only moves the playhead, animated,
            // as an internal move.
            keyframes.filterIsInstance<TimelineKeyframeSection>().find {
                e.x >= it.left && e.x <= it.right
            }?.also {
                performInternalMove(it.cameraKeyframe.rangeStart, true)
                return true
            }

            val tappedKeyframe = keyframes.filterIsInstance<TimelineKeyframeIcon>().find {
                e.x >= it.left && e.x <= it.right
            }

            // An icon hit moves the playhead and also tells keyTapListener.
            if (tappedKeyframe != null) {
                performInternalMove(tappedKeyframe.cameraKeyframe.rangeStart, true)
                keyTapListener.onKeyframeTapped(tappedKeyframe.cameraKeyframe)
                return true
            }

            return false
        }
    }

    /**
     * INITIALIZING is only seen inside initialize; showNewTimeline needs INITIALIZED, and release
     * does nothing in NOT_INITIALIZED.
     */
    private enum class State {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED
    }

    /**
     * Shared by speed segments and tracking sections: each has a start handle, an end handle and a
     * middle, moved up or down to show its editing state.
     */
    interface Draggable {
        enum class Type {
            TRACKING,
            SPEED
        }

        fun asView(): View
        fun getStateToSet(newState: TimelineSpeedPointSection.EditingState): TimelineSpeedPointSection.EditingState
        fun getKeyframeRange(): Range<AVTime>
        fun getStartHandle(): View
        fun getEndHandle(): View
        fun getMiddle(): View
        fun getType(): Type
        fun setEditingState(newState: TimelineSpeedPointSection.EditingState)
        fun editingState(): TimelineSpeedPointSection.EditingState
        @CallSuper
        fun onSelectedChanged(selected: Boolean) {
            if (selected) {
                this.asView().translationZ = 1f
            } else {
                this.asView().translationZ = 0f
            }
        }

        /**
         * The pixel range allowed for a handle's drag delta; handleTimelapseEdgeDragEvent clamps
         * drags and auto-scroll steps to it.
         */
        fun getDragRange(handle: DragHandle): IntRange
        fun onHandleDragged(delta: Int, dragHandle: DragHandle)
        fun onDraggingEnded()

        companion object {
            // The implementation may replace the requested state through getStateToSet, and
            // nothing happens if the view is already in it. animated = false still animates, over
            // 1 ms.
            fun updateEditingState(draggable: Draggable, desiredState: TimelineSpeedPointSection.EditingState, trimEdit: MediaEdits.TrimEdit, animated: Boolean = true) {
                val newState = draggable.getStateToSet(desiredState)
                if (draggable.editingState() == newState) {
                    return
                }
                val duration = if (animated) {
                            ViewUtils.DefaultAnimationTime.millis()
                        } else {
                            1L
                        }
                // Hiding a handle moves it by its own height, which is 0 before layout, so a view
                // with no size is retried on its next global layout.
                if (draggable.asView().height == 0 || draggable.asView().width == 0) {
                    draggable.asView().viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // Retries with the resolved state, which passes through getStateToSet
                            // once more.
                            updateEditingState(draggable, newState, trimEdit, animated)
                            draggable.asView().viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    })
                    return
                }

                // The state is recorded before the animations start, so a repeated call during an
                // animation returns early.
                draggable.setEditingState(newState)
                when (newState) {
                    TimelineSpeedPointSection.EditingState.EDITING_HANDLES -> {
                        draggable.onSelectedChanged(true)
                        // The start handle only comes back into view if the segment starts at or
                        // after trimStart; otherwise it keeps its previous offset.
                        if (trimEdit.trimStart <= draggable.getKeyframeRange().lower) {
                            draggable.getStartHandle().animate()
                                .translationY(0f)
                                .setDuration(duration)
                                .start()
                        }
                        // A 33 ms tolerance: with trimEnd 9.980 s and a range ending at 10.000 s,
                        // 9.980 + 0.033 = 10.013 ≥ 10.000, so the end handle still shows.
                        val skipLastHandleLimit = AVTime.initWithMillis(33, trimEdit.trimEnd.timeScale())
                        if (trimEdit.trimEnd + skipLastHandleLimit >= draggable.getKeyframeRange().upper) {
                            draggable.getEndHandle().animate()
                                .translationY(0f)
                                .setDuration(duration)
                                .start()
                        }
                        draggable.getMiddle().animate()
                            .translationY(0f)
                            .setDuration(duration)
                            .start()
                    }
                    // Both handles slide down by their own height, and the middle stays in place.
                    TimelineSpeedPointSection.EditingState.EDITING_NO_HANDLES -> {
                        draggable.onSelectedChanged(false)
                        draggable.getStartHandle().animate()
                            .translationY(draggable.getStartHandle().height.toFloat())
                            .setDuration(duration)
                            .start()
                        draggable.getEndHandle().animate()
                            .translationY(draggable.getEndHandle().height.toFloat())
                            .setDuration(duration)
                            .start()
                        draggable.getMiddle().animate()
                            .translationY(0f)
                            .setDuration(duration)
                            .start()
                    }
                    TimelineSpeedPointSection.EditingState.VIEWING -> {
                        draggable.onSelectedChanged(false)
                        draggable.getStartHandle().animate()
                            .translationY(draggable.getStartHandle().height.toFloat())
                            .setDuration(duration)
                            .start()
                        draggable.getEndHandle().animate()
                            .translationY(draggable.getEndHandle().height.toFloat())
                            .setDuration(duration)
                            .start()
                        // The middle drops by its height minus 10 dp, so only its top 10 dp stays
                        // within its original bounds.
                        draggable.getMiddle().animate()
                            .translationY(draggable.getMiddle().height.toFloat() - Metrics.dpToPx(10f))
                            .setDuration(duration)
                            .start()
                    }
                    else -> {}
                }
            }
        }
    }

    enum class DragHandle {
        START,
        END
    }

    /**
     * Pairs the view being dragged with the handle held; kept in currentDraggableThing from long
     * press to release.
     */
    data class CurrentDraggable(val draggableSegment: Draggable, val handle: DragHandle)

    /**
     * Gets raw touch events from outside. Clearing autoScrollEvent first means a pending replay
     * finds a different object and stops, so each new event cancels the previous auto-scroll step.
     */
    fun handleTimelapseEdgeDragEvent(event: MotionEvent) {
        val currentDraggable = this.currentDraggableThing
        autoScrollEvent = null
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // rawX is in screen coordinates, matching the display-based auto-scroll zones below.
            initialDragX = event.rawX
            initialDragScrollX = scroller.scrollX
        } else if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            currentDraggable?.also { draggable ->
                draggable.draggableSegment.onDraggingEnded()
                // Only speed segments change the player timeline, so only they publish one when
                // the drag ends.
                if (draggable.draggableSegment.getType() == Draggable.Type.SPEED) {
                    onTimelapseSegmentsChanged()
                }
                this.currentDraggableThing = null
            }

        } else if (event.actionMasked == MotionEvent.ACTION_MOVE && currentDraggable != null) {
            // rawX − initialDragX is the finger's travel; adding the scroll since ACTION_DOWN
            // gives the handle's offset in content pixels.
            var draggedDXFromPreviousMove = (event.rawX - initialDragX)
            val dragRange = currentDraggable.draggableSegment.getDragRange(currentDraggable.handle)
            val draggedDXFromPreviousMoveMinusTimelineScroll = draggedDXFromPreviousMove + (scroller.scrollX - initialDragScrollX)
            // The left and right quarters of the display are the auto-scroll zones.
            val edgeAutoScrollZoneSize = Metrics.getDisplayWidth() * 0.25

            if (event.rawX >= edgeAutoScrollZoneSize * 3) {
                val distanceFromRightEdge = Metrics.getDisplayWidth() - event.rawX
                // With a 1080-px display the zone is 270 px; rawX 1040 is 40 px from the edge, so
                // the factor is 1 − 40/270 ≈ 0.85 of dpToPx(1.0) per step. At rawX 810 the factor
                // is 0 and the step rounds to 0.
                val scrollFactor = 1 - (distanceFromRightEdge / edgeAutoScrollZoneSize)
                val scrollAmount = (scrollFactor * Metrics.dpToPx(1.0)).roundToInt()
                // Auto-scroll stops once the next step would leave dragRange. While it continues,
                // a copy of the latest event is replayed every 100 ms until another event comes, so
                // scrolling carries on without finger movement.
                if ((scrollAmount + draggedDXFromPreviousMoveMinusTimelineScroll.roundToInt()) in dragRange) {
                    // Changing scrollX here fires scrollListener, which clamps it and, with
                    // isLocked clear, reports it as a user scrub.
                    scroller.scrollX += scrollAmount
                    val replay = MotionEvent.obtain(event).also { autoScrollEvent = it }
                    DispatchQueue.onMainAfter(Time.initWithMillis(100)) {
                        if (autoScrollEvent === replay) handleTimelapseEdgeDragEvent(replay)
                    }
                }

            } else if (event.rawX <= edgeAutoScrollZoneSize) {
                val distanceFromLeftEdge = event.rawX
                // Mirror of the right zone: rawX 30 gives 1 − 30/270 ≈ 0.89, negated so the
                // timeline scrolls left.
                val scrollFactor = 1 - (distanceFromLeftEdge / edgeAutoScrollZoneSize)
                val scrollAmount = (scrollFactor * Metrics.dpToPx(1.0)).roundToInt() * -1
                if ((scrollAmount + draggedDXFromPreviousMoveMinusTimelineScroll.roundToInt()) in dragRange) {
                    scroller.scrollX += scrollAmount
                    val replay = MotionEvent.obtain(event).also { autoScrollEvent = it }
                    DispatchQueue.onMainAfter(Time.initWithMillis(100)) {
                        if (autoScrollEvent === replay) handleTimelapseEdgeDragEvent(replay)
                    }
                }
            }

            // Re-reads scrollX after any step, so the handle follows the newly scrolled content.
            draggedDXFromPreviousMove += (scroller.scrollX - initialDragScrollX)

            // Clamped to dragRange before it reaches the segment.
            currentDraggable.draggableSegment.onHandleDragged(
                draggedDXFromPreviousMove.toInt().coerceIn(dragRange), currentDraggable.handle
            )

        }
        /**
         * With no drag active the event goes to this view's normal dispatch, so the timeline
         * scrolls as usual.
         */
        if (currentDraggable == null) {
            dispatchTouchEvent(event)
        }
    }

    /**
     * Starts a drag if the press lands on a handle that is valid in the current mode, with a 50 ms
     * vibration. The drag baseline comes from the ACTION_DOWN that handleTimelapseEdgeDragEvent
     * already received.
     */
    fun handleLongPress(event: MotionEvent) {
        when (val newDraggable = getNewDraggableForLongPressMotionEvent(event.rawX, event.rawY)) {
            null -> return
            else -> {
                HapticManager.vibrate(context, 50)
                currentDraggableThing = newDraggable
            }
        }
    }

    /**
     * In speed editing this selects the segment under the screen point; with no editing it gives
     * the tracking section under it handles. In other editing modes, or with no listener, nothing
     * happens.
     */
    fun handleSingleTapUp(event: MotionEvent) {
        listener?.also { l ->
            if (l.isEditingSpeed()) {
                val currentTimelapseItem: TimelineSpeedPointSection =
                    getCurrentTimelapseItemForMotionEvent(
                        rawX = event.rawX,
                        rawY = event.rawY
                    )
                        ?: return
                selectTimelapseItem(currentTimelapseItem)
            } else if (!l.isEditing()) {
                val currentKeyframeItem: TimelineKeyframeSection? =
                    getCurrentKeyframeItemForMotionEvent(
                        rawX = event.rawX,
                        rawY = event.rawY
                    )
                if (currentKeyframeItem == null) {
                    return
                } else {
                    selectTrackingKeyframe(currentKeyframeItem)
                }
            }
        }
    }

    /**
     * Not editing: tracking sections' handles; speed editing: segment handles; any other editing
     * mode: none.
     */
    private fun getNewDraggableForLongPressMotionEvent(rawX: Float, rawY: Float): CurrentDraggable? {
        val l = listener ?: return null
        if (!l.isEditing()) {
            return getTrackingSegmentForLongPressMotionEvent(rawX, rawY)
        } else if (l.isEditingSpeed()) {
            return getTimelapseSegmentForLongPressMotionEvent(rawX, rawY)
        }
        return null
    }

    /**
     * Hit test against on-screen bounds, edges included; the first segment in list order that
     * holds the point wins.
     */
    private fun getCurrentTimelapseItemForMotionEvent(rawX: Float, rawY: Float): TimelineSpeedPointSection? {
        for (view in timelapseSegments.list()) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val minX = location[0]
            val maxX = location[0] + view.width
            if (minX > rawX.toInt() || maxX < rawX.toInt()) {
                continue
            }
            val minY = location[1]
            val maxY = location[1] + view.height
            if (minY > rawY.toInt() || maxY < rawY.toInt()) {
                continue
            }
            return view
        }
        return null
    }

    /**
     * must not be editing speed and not editing tracking!!!
     */
    private fun getCurrentKeyframeItemForMotionEvent(rawX: Float, rawY: Float): TimelineKeyframeSection? {
        // Only sections on the shown timeline are tested; icons cannot be hit here.
        val keyframeDrawables = keyframesRendered.values.filter { it.position == currentTimelinePosition && it is TimelineKeyframeSection }.filterIsInstance<TimelineKeyframeSection>()
        for (view in keyframeDrawables) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val minX = location[0]
            val maxX = location[0] + view.width
            if (minX > rawX.toInt() || maxX < rawX.toInt()) {
                continue
            }
            val minY = location[1]
            val maxY = location[1] + view.height
            if (minY > rawY.toInt() || maxY < rawY.toInt()) {
                continue
            }
            return view
        }
        return null
    }

    /**
     * must be editing speed!!!
     */
    private fun getTimelapseSegmentForLongPressMotionEvent(rawX: Float, rawY: Float): CurrentDraggable? {
        // Unlike the tracking version, it does not stop at the first hit: the last matching handle
        // wins, so an end handle beats the start of the same segment.
        val l = listener ?: return null
        var currentDraggable: CurrentDraggable? = null
        for (view in timelapseSegments.list()) {
            val location = IntArray(2)
            var minX: Int
            var maxX: Int
            var minY: Int
            var maxY: Int

            // Each segment must contain views with the ids start_handle and end_handle.
            view.findViewById<RelativeLayout>(R.id.start_handle).also {
                it.getLocationOnScreen(location)
                minX = location[0]
                maxX = minX + it.width
                if (minX <= rawX.toInt() && maxX >= rawX.toInt()) {
                    minY = location[1]
                    maxY = minY + it.height
                    if (minY <= rawY.toInt() && maxY >= rawY.toInt()) {
                        currentDraggable = CurrentDraggable(view, DragHandle.START)
                    }
                }
            }

            view.findViewById<RelativeLayout>(R.id.end_handle).also {
                it.getLocationOnScreen(location)
                minX = location[0]
                maxX = minX + it.width
                if (minX <= rawX.toInt() && maxX >= rawX.toInt()) {
                    minY = location[1]
                    maxY = minY + it.height
                    if (minY <= rawY.toInt() && maxY >= rawY.toInt()) {
                        currentDraggable = CurrentDraggable(view, DragHandle.END)
                    }
                }
            }
        }
        // Before dragging begins, the chosen segment gets the trim and its neighbours, found with
        // the strict start and end comparisons.
        return currentDraggable?.also {
            (it.draggableSegment as TimelineSpeedPointSection).onHandleDragBegan(
                l.currentTrim(), getPreviousTimelapseSegment(it.draggableSegment), getNextTimelapseSegment(it.draggableSegment)
            )
        }
    }

    /**
     * must be editing tracking!!!
     */
    private fun getTrackingSegmentForLongPressMotionEvent(rawX: Float, rawY: Float): CurrentDraggable? {
        // Returns the first matching handle, checking the start handle before the end handle of
        // each section.
        val keyframeDrawables = keyframesRendered.values.filter { it.position == currentTimelinePosition && it is TimelineKeyframeSection }.filterIsInstance<TimelineKeyframeSection>()
        for (view in keyframeDrawables) {
            val location = IntArray(2)
            var minX: Int
            var maxX: Int
            var minY: Int
            var maxY: Int

            view.findViewById<RelativeLayout>(R.id.start_handle).also {
                it.getLocationOnScreen(location)
                minX = location[0]
                maxX = minX + it.width
                if (minX <= rawX.toInt() && maxX >= rawX.toInt()) {
                    minY = location[1]
                    maxY = minY + it.height
                    if (minY <= rawY.toInt() && maxY >= rawY.toInt()) {
                        return CurrentDraggable(view, DragHandle.START)
                    }
                }
            }

            view.findViewById<RelativeLayout>(R.id.end_handle).also {
                it.getLocationOnScreen(location)
                minX = location[0]
                maxX = minX + it.width
                if (minX <= rawX.toInt() && maxX >= rawX.toInt()) {
                    minY = location[1]
                    maxY = minY + it.height
                    if (minY <= rawY.toInt() && maxY >= rawY.toInt()) {
                        return CurrentDraggable(view, DragHandle.END)
                    }
                }
            }
        }

        return null
    }

    /**
     * Only sections on the shown timeline change: the tapped one shows handles and the others hide
     * theirs.
     */
    private fun selectTrackingKeyframe(current: TimelineKeyframeSection) {
        val l = listener ?: return
        val edit = l.currentTrim()
        val keyframeDrawables = keyframesRendered.values
            .filter { it.position == currentTimelinePosition && it is TimelineKeyframeSection }
            .filterIsInstance<TimelineKeyframeSection>()
        keyframeDrawables.forEach {
            when (it) {
                current ->
                    Draggable.updateEditingState(
                        it,
                        TimelineSpeedPointSection.EditingState.EDITING_HANDLES,
                        edit
                    )
                else ->
                    Draggable.updateEditingState(
                        it,
                        TimelineSpeedPointSection.EditingState.EDITING_NO_HANDLES,
                        edit
                    )
            }
        }
    }

    fun unSelectAllTrackingKeyframe() {
        val l = listener ?: return
        val edit = l.currentTrim()
        // Covers sections on both timelines, unlike selectTrackingKeyframe, which only touches the
        // shown one.
        val keyframeDrawables = keyframesRendered.values.filter { it is TimelineKeyframeSection }.filterIsInstance<TimelineKeyframeSection>()
        keyframeDrawables.forEach {
            Draggable.updateEditingState(
                it,
                TimelineSpeedPointSection.EditingState.EDITING_NO_HANDLES,
                edit
            )
        }
    }

    /**
     * The chosen segment gets handles, every other one hides them, and then it becomes current so
     * the listener is told.
     */
    private fun selectTimelapseItem(timelineSpeedPointSegment: TimelineSpeedPointSection) {
        val l = listener ?: return
        val edit = l.currentTrim()
        timelapseSegments.list().forEach {
            when (it) {
                timelineSpeedPointSegment ->
                    Draggable.updateEditingState(
                        it,
                        TimelineSpeedPointSection.EditingState.EDITING_HANDLES,
                        edit
                    )
                else ->
                    Draggable.updateEditingState(
                        it,
                        TimelineSpeedPointSection.EditingState.EDITING_NO_HANDLES,
                        edit
                    )
            }
        }
        setCurrentTimelapseSegment(timelineSpeedPointSegment)
    }
    /**
     * Notifies on every call, even when the segment is unchanged, so listeners get a call on each
     * scroll check.
     */
    private fun setCurrentTimelapseSegment(timelineSpeedPointSection: TimelineSpeedPointSection?) {
        currentTimelapseSegment = timelineSpeedPointSection
        if (timelineSpeedPointSection == null) {
            listener?.also { l ->
                l.onNoTimelapseSegmentSelected()
            }
        } else {
            listener?.also { l ->
                l.onTimelapseSegmentSelected(timelineSpeedPointSection)
            }
        }
    }

    fun getTimelapseSegments(): List<TimelineSpeedPointSection> {
        return timelapseSegments.list()
    }

    /**
     * Built from playbackLength and the segments currently held, whether or not they have views on
     * screen.
     */
    fun getCurrentAVTimeline() : PlayerTimeline {
        return TimelineSpeedPointSection.createAVTimeline(playbackLength, timelapseSegments.list())
    }

    /**
     * Sends the rebuilt timeline to the listener after any add, remove, load or speed drag.
     */
    fun onTimelapseSegmentsChanged() {
        listener?.also {
            it.onNewTimeline(getCurrentAVTimeline())
        }
        verifyTimelapseSegmentsDontOverlap()
    }

    private fun printTimelapseSegments() {
    }

    private fun verifyTimelapseSegmentsDontOverlap() {
    }

    companion object {
        internal val logger = Logger(TimelineView::class.java)
        const val FORMAT_RGBA = "rgba"

        /**
         * Pixel size asked of AssetImageGenerator for each thumbnail, apart from the cell's
         * on-screen size.
         */
        private const val CELL_SURFACE_HEIGHT = 128
        private const val CELL_SURFACE_WIDTH = 256
        /**
         * The scale of the whole timeline: 1 s is 30 dp, so a 10 s clip is 300 dp of content.
         */
        private const val DP_PER_SECOND_TIMELINE = 30f
        /**
         * One second in whole pixels, the width of every full thumbnail cell.
         */
        val CELL_WIDTH = Metrics.dpToPxRounded(DP_PER_SECOND_TIMELINE)
        val MARKER_HEIGHT_PX = Metrics.dpToPx(20f).toInt()
        /**
         * The shortest span the trim modes allow between start and end.
         */
        private val MIN_TRIM = AVTime.initWithSeconds(1.0, 1000)
        /**
         * Handler() binds to the Looper of the thread that first initializes the companion, and
         * all instances share it.
         */
        private val scrollStoppedHandler = Handler()

        private const val THUMBNAIL_OFFSET_RADIUS = 2

        private const val SCISSORS_MARGIN = 10f

        /**
         * Seconds × 30 dp, rounded to pixels: 2.5 s becomes 75 dp. There is no clamping, so
         * negative times give negative offsets.
         */
        fun getPxOffsetFromTimestamp(time: AVTime): Int = Metrics.dpToPxRounded(time.seconds().toFloat() * DP_PER_SECOND_TIMELINE)

        /**
         * The reverse conversion without clamping, in milliseconds at timescale 1000; toLong drops
         * any fraction of a millisecond.
         */
        fun timestampForPX(pixels: Int): AVTime = AVTime.initWithMillis(TimeUtils.secondsToMillis(Metrics.pxToDp(pixels.toDouble()).toFloat() / DP_PER_SECOND_TIMELINE).toLong(), 1000)

        /**
         * The same conversion, clamped to [0, playbackLength.millis()]: 150 dp is 5 s or 5000 ms,
         * but for a 4 s clip it returns 4000 ms.
         */
        fun getTimestampFromPXOffset(pixels: Int, playbackLength: AVTime) : AVTime {
            var ts = TimeUtils.secondsToMillis(Metrics.pxToDp(pixels.toDouble()).toFloat() / DP_PER_SECOND_TIMELINE).toLong()
            if (ts < 0) {
                ts = 0
            } else if (ts > playbackLength.millis()) {
                ts = playbackLength.millis()
            }
            return AVTime.initWithMillis(ts, 1000)
        }
    }
}
