/*
 * A view for one speed-changed span of a clip on the editing timeline, with a start handle, a
 * middle bar and an end handle. Its position and width come from rangeStart and rangeEnd through
 * TimelineView's pixel conversion. A drag runs in four steps: onHandleDragBegan works out limits
 * from the neighbouring sections and the trim edit, getDragRange turns them into allowed deltas,
 * onHandleDragged resizes the layout params, and onDraggingEnded turns the result back into times.
 * The companion's createAVTimeline then turns a list of sections into a PlayerTimeline, filling
 * the gaps between them at 1x.
 */
package com.obtenor.selene.ui.editor.timeline

import android.content.Context
import android.graphics.Rect
import android.util.Range
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.selene.R
import com.obtenor.selene.core.PlayerTimeline
import com.obtenor.selene.model.mediaedits.MediaEdits
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.IntRange

class TimelineSpeedPointSection(context: Context,
                                rangeStart: AVTime,
                                rangeEnd: AVTime,
                                var speed: Int,
                                var motionBlur: Boolean,
                                anchorView: View?)
  : LinearLayout(context), Comparable<TimelineSpeedPointSection>, TimelineView.Draggable {

  constructor(context: Context) : this(context, AVTime.zero(), AVTime.zero(), DEFAULT_SPEED, false, null)

  /**
   * Set only through setEditingState; getStateToSet decides which state a caller should ask for.
   */
  private var editingState = EditingState.UNKNOWN
  private val logger = Logger(TimelineSpeedPointSection::class.java)

  var rangeStart: AVTime = rangeStart
    private set
  var rangeEnd: AVTime = rangeEnd
    private set

  enum class EditingState {
    UNKNOWN,
    EDITING_HANDLES,
    EDITING_NO_HANDLES,
    VIEWING
  }

  init {
    LayoutInflater.from(context).inflate(R.layout.timeline_speed_point_section, this)

    findViewById<RelativeLayout>(R.id.start_handle).apply {
      layoutParams.width = handleWidth
    }
    findViewById<RelativeLayout>(R.id.end_handle).apply {
      layoutParams.width = handleWidth
    }
    // Layout params are set here only when an anchor is given, so the no-argument constructor
    // leaves them unset. The view is one handle wider than the span, so half a handle sticks out
    // at each end and the handle centres sit on rangeStart and rangeEnd.
    anchorView?.let { anchor ->
      layoutParams = RelativeLayout.LayoutParams(keyframeWidth + handleWidth, ViewGroup.LayoutParams.MATCH_PARENT).apply {
        addRule(RelativeLayout.END_OF, anchor.id)
        marginStart = TimelineView.getPxOffsetFromTimestamp(rangeStart) - handleWidth / 2
      }
      findViewById<View>(R.id.middle).apply {
        layoutParams = (layoutParams as RelativeLayout.LayoutParams).apply {
          width = keyframeWidth
          marginStart = handleWidth / 2
        }
      }
    }
  }

  data class DragParams(val startDragMin: Int, val endDragMax: Int)

  private var dragParams : DragParams? = null

  /**
   * Must run before getDragRange, which reads dragParams with !! and throws if this has not been
   * called. minStart is a left-going delta and is usually negative; for example, rangeStart 5s
   * with trimStart 2s allows moving left by the pixels of 3s.
   */
  fun onHandleDragBegan(trimEdit: MediaEdits.TrimEdit,
                        previousElement: TimelineSpeedPointSection?,
                        nextElement: TimelineSpeedPointSection?) {
    val minStart: Int
    if (previousElement == null) {
      // Can shrink as far as we want, but must not go beyond trimEdit start
      minStart = -TimelineView.getPxOffsetFromTimestamp(rangeStart - trimEdit.trimStart)
    } else {
      val location = IntArray(2)
      getLocationOnScreen(location)

      val previousLocation = IntArray(2)
      previousElement.getLocationOnScreen(previousLocation)

      // Takes the tighter of two limits: the previous section's right edge, measured from this
      // start-handle centre, or the trim start.
      minStart = max((previousLocation[0] + previousElement.width)
          - location[0] - handleWidth/2,
          -TimelineView.getPxOffsetFromTimestamp(rangeStart - trimEdit.trimStart))
    }

    val maxEnd: Int
    if (nextElement == null) {
      // Can grow as far as we want, but must not go beyond trimEdit end
      maxEnd = TimelineView.getPxOffsetFromTimestamp(trimEdit.trimEnd) - TimelineView.getPxOffsetFromTimestamp(rangeEnd)
    } else {
      val location = IntArray(2)
      getLocationOnScreen(location)

      val nextLocation = IntArray(2)
      nextElement.getLocationOnScreen(nextLocation)

      // The distance from this end-handle centre to the next section's left edge, capped by the
      // room left before the trim end.
      maxEnd = min(nextLocation[0] - (location[0] + width - handleWidth / 2),
          TimelineView.getPxOffsetFromTimestamp(trimEdit.trimEnd - rangeEnd))
    }
    dragParams = DragParams(minStart, maxEnd)
    logger.d("Previous? $previousElement Next? $nextElement")
    logger.d("New DragParams: $dragParams")
  }

  /**
   * Deltas are measured from the layout at drag start, and the span must stay at least
   * MIN_SEGMENT_PIXELS wide. For example, with keyframeWidth 300 and MIN_SEGMENT_PIXELS 100, the
   * start handle can move right by at most 200.
   */
  override fun getDragRange(handle: TimelineView.DragHandle): IntRange {
    return when (handle) {
      TimelineView.DragHandle.START -> {
        dragParams!!.startDragMin..keyframeWidth - MIN_SEGMENT_PIXELS
      }
      TimelineView.DragHandle.END -> {
        -keyframeWidth + MIN_SEGMENT_PIXELS..dragParams!!.endDragMax
      }
    }
  }

  /**
   * keyframeWidth and rangeStart do not change until onDraggingEnded, so every delta is applied to
   * the size at drag start rather than added onto the previous drag step.
   */
  override fun onHandleDragged(delta: Int, dragHandle: TimelineView.DragHandle) {
    val params = layoutParams as RelativeLayout.LayoutParams
    when (dragHandle) {
      TimelineView.DragHandle.START -> {
        // Moving the start right by delta shrinks the span by the same amount, so the right edge
        // stays fixed: a width of 300 with delta 50 gives a middle of 250 and a margin 50 px
        // larger.
        val newTimelineWidth = keyframeWidth - delta
        params.marginStart = TimelineView.getPxOffsetFromTimestamp(rangeStart) + delta - handleWidth / 2
        findViewById<View>(R.id.middle).layoutParams.width = newTimelineWidth
        params.width = newTimelineWidth + handleWidth
      }
      TimelineView.DragHandle.END -> {
        val newTimelineWidth = keyframeWidth + delta
        findViewById<View>(R.id.middle).layoutParams.width = newTimelineWidth
        params.width = newTimelineWidth + handleWidth
      }
    }
    requestLayout()
  }

  override fun onDraggingEnded() {
    val params = layoutParams as RelativeLayout.LayoutParams
    // Converts the handle centres back to times. This reads the width from the layout params, so
    // it holds even before the layout requested by the last drag has run.
    rangeStart = TimelineView.timestampForPX(params.marginStart + handleWidth / 2)
    rangeEnd = TimelineView.timestampForPX(params.marginStart + params.width - handleWidth / 2)
    // Cleared so that the next drag must call onHandleDragBegan again.
    dragParams = null
  }

  /**
   * Worked out from the times rather than the layout, so it shows the size before the drag until
   * onDraggingEnded updates the range.
   */
  private val keyframeWidth: Int
    get() = TimelineView.getPxOffsetFromTimestamp(rangeEnd - rangeStart)

  /**
   * Orders sections by start time only; two sections that start at the same time compare as equal.
   */
  override fun compareTo(other: TimelineSpeedPointSection): Int {
    return rangeStart.compareTo(other.rangeStart)
  }

  override fun getType(): TimelineView.Draggable.Type {
    return TimelineView.Draggable.Type.SPEED
  }

  override fun editingState(): EditingState {
    return editingState
  }

  override fun setEditingState(newState: EditingState) {
    editingState = newState
  }

  override fun getKeyframeRange(): Range<AVTime> {
    return Range(rangeStart, rangeEnd)
  }

  override fun getStartHandle(): View {
    return findViewById<RelativeLayout>(R.id.start_handle)
  }

  override fun getEndHandle(): View {
    return findViewById<RelativeLayout>(R.id.end_handle)
  }

  override fun getMiddle(): View {
    return findViewById<View>(R.id.middle)
  }

  override fun asView(): View {
    return this
  }

  /**
   * Sections shorter than MIN_SEGMENT_TIME are downgraded from EDITING_HANDLES to
   * EDITING_NO_HANDLES; any other requested state passes through unchanged.
   */
  override fun getStateToSet(newState: EditingState): EditingState {
    return if (newState == EditingState.EDITING_HANDLES && rangeEnd - rangeStart < MIN_SEGMENT_TIME) {
      EditingState.EDITING_NO_HANDLES
    } else {
      newState
    }
  }

  override fun onSelectedChanged(selected: Boolean) {
    super<TimelineView.Draggable>.onSelectedChanged(selected)

    if (selected) {
      findViewById<View>(R.id.middle).setBackgroundResource(R.drawable.big_rounded_corner_timelapse_current)
    } else {
      findViewById<View>(R.id.middle).setBackgroundResource(R.drawable.big_rounded_corner_timelapse)
    }
  }

  companion object {
    /**
     * One handle width, shared by every instance and fixed when the class loads.
     */
    val handleWidth = Metrics.dpToPx(25.0).roundToInt()
    val MIN_SEGMENT_TIME = AVTime.initWithSeconds(1.0, 1000) // 1 second.
    /**
     * Worked out once from MIN_SEGMENT_TIME, using TimelineView's pixel scale at the moment the
     * class loads.
     */
    val MIN_SEGMENT_PIXELS = TimelineView.getPxOffsetFromTimestamp(MIN_SEGMENT_TIME)
    const val DEFAULT_SPEED = 2

    /**
     * Sections are walked in list order, and a 1x gap segment is added only when a section starts
     * after the end of the one before it. Each segment holds its source start, its source duration
     * and the output time at which it ends, which builds up in expectedDuration. For example, a
     * 10s asset at timescale 1000 with one section from 2s to 6s at speed 2 gives (0,2000,2000),
     * (2000,4000,4000) and (6000,4000,8000).
     */
    fun createAVTimeline(assetDuration: AVTime, sections: List<TimelineSpeedPointSection>): PlayerTimeline {
      var currentTime = AVTime.zero()

      val segments = mutableListOf<PlayerTimeline.Segment>()
      val segmentBlur = mutableListOf<Boolean>()
      var expectedDuration = 0L

      // Fill in any gaps between speed sections with 1x
      for (section in sections) {
        if (currentTime < section.rangeStart) {
          val segmentDuration = section.rangeStart - currentTime
          expectedDuration += segmentDuration.valueForTimeScale(assetDuration.timeScale())
          segments.add(PlayerTimeline.Segment(
              currentTime.valueForTimeScale(assetDuration.timeScale()),
              (section.rangeStart - currentTime).valueForTimeScale(assetDuration.timeScale()),
              expectedDuration))
          segmentBlur.add(false)
        }

        // Integer division, so any remainder of the source duration divided by speed is dropped.
        expectedDuration += (section.rangeEnd - section.rangeStart).valueForTimeScale(assetDuration.timeScale()) / section.speed
        segments.add(PlayerTimeline.Segment(
            section.rangeStart.valueForTimeScale(assetDuration.timeScale()),
            (section.rangeEnd - section.rangeStart).valueForTimeScale(assetDuration.timeScale()),
            expectedDuration))
        segmentBlur.add(section.motionBlur)

        currentTime = section.rangeEnd
      }
      // The tail segment runs at 1x, so its output end is the running total plus its own length.
      if (currentTime < assetDuration) {
        segments.add(PlayerTimeline.Segment(
            currentTime.valueForTimeScale(assetDuration.timeScale()),
            (assetDuration - currentTime).valueForTimeScale(assetDuration.timeScale()),
            (assetDuration - currentTime).valueForTimeScale(assetDuration.timeScale()) + expectedDuration))
        segmentBlur.add(false)
      }

      // segments and segmentBlur have the same length and are matched by index; gap and tail
      // segments always have blur set to false.
      return PlayerTimeline(assetDuration.timeScale(), segments.toTypedArray(), segmentBlur.toBooleanArray())
    }

  }

  fun debugGetVisibleRect(rect: Rect) {
    findViewById<View>(R.id.middle)
        .getGlobalVisibleRect(rect)
  }

  /**
   * Also used by the drag logging in onHandleDragBegan.
   */
  override fun toString(): String {
    return "Speed: $speed and Blur: $motionBlur from (${rangeStart.seconds()} to ${rangeEnd.seconds()})"
  }
}
