/*
 * Declares the operations a video editor screen must provide on top of EditorView. Most are paired
 * show/hide or on/off calls for the timeline, the level, speed and trim tool menus, and their
 * modified indicators. The rest are setters for trim, level, stabilization and speed state, and
 * callbacks for selecting timelapse segments and keyframes, tracking, and buffering. Only
 * signatures are declared, so call order and effects are left to implementers.
 */
package com.obtenor.selene.ui.editor.video

import com.obtenor.androidcommons.util.AVTime
import com.obtenor.selene.core.CameraKeyframe
import com.obtenor.selene.core.Vector2D
import com.obtenor.selene.ui.editor.EditorView
import com.obtenor.selene.ui.editor.timeline.TimelineKeyframeView
import com.obtenor.selene.ui.editor.timeline.TimelineSpeedPointSection
import com.obtenor.selene.ui.editor.timeline.TimelineView

interface VideoEditorView : EditorView
{
    fun showFrontTimeline()
    fun showBackTimeline()
    fun slideInTimeline()
    fun slideOutTimeline()
    fun showLevelToolsMenu()
    fun hideLevelToolsMenu()
    fun showSpeedToolsMenu()
    fun hideSpeedToolsMenu()
    fun showTrimToolsMenu()
    fun hideTrimToolsMenu()
    fun showSpeedModifiedIndicator()
    fun hideSpeedModifiedIndicator()
    fun showTrimModifiedIndicator()
    fun hideTrimModifiedIndicator()
    fun showLevelModifiedIndicator()
    fun hideLevelModifiedIndicator()
    fun setTrimLength(targetTime: AVTime)
    fun highlightStartTrim()
    fun highlightEndTrim()
    fun setHorizonLeveledButtonState(isHorizonLevelOn: Boolean)
    fun setAngleTune(angleTune: Double)
    fun updateElapsedTimeLabel(targetTime: AVTime)
    fun showRingbufferVisualizer()
    fun onNoTimelapseSegmentSelected()
    fun onTimelapseSegmentSelected(current: TimelineSpeedPointSection)
    fun setStabilizationButtonMode(stabilized: Boolean)
    fun notifyStabilizationChanged(stabilized: Boolean)
    fun notifySpeedChange(speed: Int)
    fun setSpeedToolDisabled()

    fun notifyKeyframesNotSupportedIn180()
    fun notifyKeyframesNotSupportedUnstabilized()

    // Returns the timeline component itself, for callers that need it directly rather than through
    // the show, slide or lock calls.
    fun getTimeline(): TimelineView
    // Declared as a pair with releaseTimeline, and takes the presentation time to move the
    // timeline to.
    fun lockAndMoveTimeline(presentationTime: AVTime)
    fun releaseTimeline()
    fun updateTimelapseSegmentVisibility()
    fun onKeyframeSelected()
    fun onNoKeyframeSelected()
    // Each keyframe change carries the TimelinePosition it applies to alongside the keyframes.
    fun addNewKeyframe(added: CameraKeyframe, position: TimelineKeyframeView.TimelinePosition)
    fun removeKeyframes(removed: Array<CameraKeyframe>, position: TimelineKeyframeView.TimelinePosition)
    fun updateKeyframes(updated: Array<CameraKeyframe>, position: TimelineKeyframeView.TimelinePosition)

    // Tracking start and tracking updates both pass a Vector2D giving where the keyframe menu
    // should sit.
    fun onTrackingStarted(keyframeMenuPosition: Vector2D)
    fun notifyTrackingKeyFrameAdded()

    fun notifyLookHereKeyframeAdded()
    fun onTrackingStopped()
    fun updateTrackingLocation(keyframeMenuPosition: Vector2D)

    fun showBuffering()
    fun hideBuffering()
    fun onTrackingLost()
    fun onPlayVideoFromStart()
}
