/*
 * Shows one camera keyframe's time range on the timeline as a horizontal strip: a start handle, a
 * tiled middle and an end handle. Its pixel position and width come from the keyframe's rangeStart
 * and rangeEnd. setUpLayout sets them first and update refreshes them. Handle drags only reshape
 * the layout params, measured against the stored range, and onDraggingEnded turns the final margin
 * and width back into timestamps and writes them to the keyframe. Editing state is kept locally,
 * and short ranges cannot enter handle editing.
 */
package com.obtenor.selene.ui.editor.timeline

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.support.annotation.CallSuper
import android.util.Range
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.obtenor.androidcommons.util.AVTime
import com.obtenor.selene.R
import com.obtenor.selene.core.CameraKeyframe

/**
 * Used to display tracking sections and camera keyframes on the timeline
 */
class TimelineKeyframeSection(context: Context) : LinearLayout(context), TimelineKeyframeView, TimelineView.Draggable {

    /**
     * Must be assigned before setUpLayout, update, the drag methods or getKeyframeRange run, since
     * each of them reads it.
     */
    override lateinit var cameraKeyframe: CameraKeyframe
    private val endCapPaint: Paint
    private val backgroundPaint: Paint
    override lateinit var position: TimelineKeyframeView.TimelinePosition
    private var editingState = TimelineSpeedPointSection.EditingState.UNKNOWN

    override fun getKeyframeRange(): Range<AVTime> =
        Range(cameraKeyframe.rangeStart, cameraKeyframe.rangeEnd)

    /**
     * Pixel width of the keyframe's duration, recomputed from the keyframe on every read, so it
     * follows setRange calls.
     */
    private val sectionWidth: Int
        get() = TimelineView.getPxOffsetFromTimestamp(cameraKeyframe.rangeEnd.minus(cameraKeyframe.rangeStart))

    override fun left(): Int {
        return left
    }

    override fun right(): Int {
        return right
    }

    init {

        val root = LayoutInflater.from(context).inflate(R.layout.timeline_tracking_section, this)

        root.findViewById<View>(R.id.start_handle).layoutParams!!.width = TimelineSpeedPointSection.handleWidth
        root.findViewById<View>(R.id.end_handle).layoutParams!!.width = TimelineSpeedPointSection.handleWidth

        endCapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        endCapPaint.color = context.getColor(android.R.color.white)
        endCapPaint.style = Paint.Style.FILL

        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.color = context.getColor(R.color.whiteTranslucent)
        backgroundPaint.style = Paint.Style.FILL

        val middlePatternDrawable = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.range_pattern))
        // Tiles the pattern in both directions so it fills the middle at any section width instead
        // of stretching.
        middlePatternDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        root.findViewById<View>(R.id.middle).background = middlePatternDrawable

    }

    /**
     * Overriders must call through; this passes selection changes to Draggable's default handling.
     */
    @CallSuper
    override fun onSelectedChanged(isSelected: Boolean) {
        super<TimelineView.Draggable>.onSelectedChanged(isSelected)
    }

    override fun setUpLayout(anchorView: View) {
        val params = RelativeLayout.LayoutParams(
                sectionWidth,
                ViewGroup.LayoutParams.MATCH_PARENT)
        // Placed after the anchor, so marginStart is an offset from the anchor's end edge.
        params.addRule(RelativeLayout.END_OF, anchorView.id)
        params.marginStart = TimelineView.getPxOffsetFromTimestamp(cameraKeyframe.rangeStart)
        layoutParams = params
    }

    override fun update() {
        // Assumes setUpLayout already installed RelativeLayout params; otherwise this cast throws.
        val params = layoutParams as RelativeLayout.LayoutParams
        params.marginStart = TimelineView.getPxOffsetFromTimestamp(cameraKeyframe.rangeStart)
        params.width = sectionWidth
        layoutParams = params
    }

    /**
     * Offsets are relative to the stored range and must leave at least MIN_SEGMENT_PIXELS of
     * width. For example, width 200 and minimum 20 give START 0..180 and END -180..0.
     */
    override fun getDragRange(handle: TimelineView.DragHandle): IntRange {
        return when (handle) {
            TimelineView.DragHandle.START -> IntRange(0, sectionWidth - TimelineSpeedPointSection.MIN_SEGMENT_PIXELS)
            TimelineView.DragHandle.END -> IntRange(-sectionWidth + TimelineSpeedPointSection.MIN_SEGMENT_PIXELS, 0)
        }
    }

    override fun onHandleDragged(movePixelChunk: Int, dragHandle: TimelineView.DragHandle) {
        val params = layoutParams as RelativeLayout.LayoutParams
        when (dragHandle) {
            TimelineView.DragHandle.START -> {
                // Shifts the left edge and shrinks the width by the same amount, so the right edge
                // stays put. movePixelChunk is the total offset from the stored start, not a step
                // per event, because the keyframe does not change until dragging ends.
                params.marginStart = TimelineView.getPxOffsetFromTimestamp(cameraKeyframe.rangeStart) + movePixelChunk
                params.width = sectionWidth - movePixelChunk
            }
            TimelineView.DragHandle.END -> params.width = sectionWidth + movePixelChunk
        }
        requestLayout()
    }

    override fun onDraggingEnded() {
        // Commits the dragged pixel edges to the keyframe as timestamps; until now only the layout
        // had changed.
        val start = (layoutParams as RelativeLayout.LayoutParams).marginStart
        val end = start + layoutParams.width
        cameraKeyframe.setRange(TimelineView.timestampForPX(start), TimelineView.timestampForPX(end))
    }

    override fun getType(): TimelineView.Draggable.Type =
        TimelineView.Draggable.Type.TRACKING

    override fun getStartHandle(): View =
        findViewById(R.id.start_handle)

    override fun getEndHandle(): View =
        findViewById(R.id.end_handle)

    override fun getMiddle(): View =
        findViewById(R.id.middle)

    override fun getStateToSet(newState: TimelineSpeedPointSection.EditingState): TimelineSpeedPointSection.EditingState {
        // Ranges shorter than MIN_SEGMENT_TIME fall back to editing without handles; any other
        // request passes through unchanged.
        if (newState == TimelineSpeedPointSection.EditingState.EDITING_HANDLES
                && cameraKeyframe.rangeEnd.minus(cameraKeyframe.rangeStart) < TimelineSpeedPointSection.MIN_SEGMENT_TIME) {
            return TimelineSpeedPointSection.EditingState.EDITING_NO_HANDLES
        }
        return newState
    }

    override fun editingState(): TimelineSpeedPointSection.EditingState {
        return editingState
    }

    override fun setEditingState(newState: TimelineSpeedPointSection.EditingState) {
        editingState = newState
    }

    override fun asView(): View {
        return this
    }

}
