/*
 * Converts a stored map of older-format media edits into a MediaEdits value plus two camera
 * timeline controllers loaded with raw keyframe bytes. getInfoToMigrateEdits reads the nested
 * edits map through getMediaEditsFromMap, which substitutes a default for each absent entry, and
 * separately feeds the front and back keyframe lists into the controllers. Both results are
 * returned together in MigrationEditsInfo, whose release call releases the controllers once the
 * caller is done with them.
 */
package com.obtenor.selene.model.mediaedits

import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.core.CameraTimelineController
import com.obtenor.selene.core.ColorAdjustments
import com.obtenor.selene.core.PlayerTimeline
import com.obtenor.selene.ui.editor.controller.CropController
import com.obtenor.selene.ui.editor.controller.LevelController
import com.obtenor.selene.ui.editor.controller.TuneController

class LegacyMediaEditsHandler {

  companion object {
    private val logger = Logger(LegacyMediaEditsHandler::class.java)

    private const val EDITS_KEY = "media_edits"
    private const val CROP_KEY = "crop"

    private const val TRIM_KEY = "trim"
    private const val TRIM_START_KEY = "start"
    private const val TRIM_END_KEY = "end"

    private const val LEVEL_KEY = "level"
    private const val LEVEL_HORIZON_ON_KEY = "isHorizonLevelOn"
    private const val LEVEL_ROTATION_KEY = "rotation"
    private const val LEVEL_FINE_TUNE_ANGLE_KEY = "fineTuneAngle"

    private const val STABILIZED_KEY = "isStabilized"
    private const val FRONTBACK_KEY = "frontback"

    private const val TUNE_KEY = "tune"
    private const val TUNE_LIGHT_KEY = "light"
    private const val TUNE_CONTRAST_KEY = "contrast"
    private const val TUNE_HIGHLIGHTS_KEY = "highlights"
    private const val TUNE_SHADOWS_KEY = "shadows"
    private const val TUNE_VIBRANCE_KEY = "vibrance"
    private const val TUNE_TONE_KEY = "tone"

    private const val TIMELAPSE_KEY = "timelapse"
    private const val TIMELAPSE_SPEED_KEY = "timelapse"
    private const val TIMELAPSE_MOTION_BLUR_KEY = "motionBlur"

    private const val BACK_KEYFRAMES_KEY = "back_keyframes"
    private const val FRONT_KEYFRAMES_KEY = "front_keyframes"

    private const val BACK_ORIENTATION_OFFSET_KEY = "backOrientationOffset"
    private const val FRONT_ORIENTATION_OFFSET_KEY = "frontOrientationOffset"
  }

  fun getInfoToMigrateEdits(
      editsMap: Map<String, Any>?,
      assetDuration: AVTime
  ): MigrationEditsInfo {
    // Index 0 receives front keyframes and index 1 back keyframes. Both controllers are created
    // even when editsMap is null, so the returned info always holds two controllers that need
    // releasing.
    val timelineControllers = arrayOf(CameraTimelineController(), CameraTimelineController())

    // A null editsMap skips all reading and yields default edits with empty controllers.
    val mediaEdits = editsMap?.let {
      logger.v( "migrateStoredEdits" )

      @Suppress("UNCHECKED_CAST")
      val storedEdits = it[EDITS_KEY] as Map<String, Any>?
      val edits = getMediaEditsFromMap(storedEdits, assetDuration)

      addStoredRawKeyframes(it, timelineControllers)

      edits
    } ?: MediaEdits.defaultEdits(assetDuration)

    return MigrationEditsInfo(timelineControllers, mediaEdits)
  }

  data class MigrationEditsInfo(
      val timelineControllers: Array<CameraTimelineController>,
      val mediaEdits: MediaEdits
  ) {
    /**
     * Releases every controller in the array; the MediaEdits value is left untouched.
     */
    fun release() {
      timelineControllers.forEach { it.release() }
    }
  }

  /**
   * An absent list is skipped. Each byte array is added to its timeline in list order, and a value
   * that is not a list of byte arrays fails the cast.
   */
  private fun addStoredRawKeyframes(
      editsMap: Map<String, Any>,
      timelineControllers: Array<CameraTimelineController>
  ) {
    logger.v("getStoredRawKeyframes")
    @Suppress("UNCHECKED_CAST")
    (editsMap[FRONT_KEYFRAMES_KEY] as List<ByteArray>?)?.forEach {
      timelineControllers[0].timeline.addKeyframeWithBytes(it)
    }

    @Suppress("UNCHECKED_CAST")
    (editsMap[BACK_KEYFRAMES_KEY] as List<ByteArray>?)?.forEach {
      timelineControllers[1].timeline.addKeyframeWithBytes(it)
    }
  }

  private fun getMediaEditsFromMap(
      edits: Map<String, Any>?,
      assetDuration: AVTime
  ): MediaEdits {

    // A missing nested edits map still gives default edits, even if keyframe lists were present at
    // the top level.
    if (edits == null)
      return MediaEdits.defaultEdits(assetDuration)

    val crop = if (edits.containsKey(CROP_KEY)) {
      // The stored value must be a String naming an existing CropEdit constant; otherwise valueOf
      // or the cast throws.
      MediaEdits.CropEdit.valueOf(edits[CROP_KEY] as String)
    }
    else {
      CropController.DEFAULT_CROP
    }

    val trim = if (edits.containsKey(TRIM_KEY)) {
      @Suppress("UNCHECKED_CAST")
      val trimMap = edits[TRIM_KEY] as Map<String, Time>
      // Stored Time values are converted to a millisecond timescale of 1000. If the trim map lacks
      // start or end, the non-null assertion throws.
      val start = AVTime.initWithMillis(trimMap[TRIM_START_KEY]!!.millis(), 1000L)
      val end = AVTime.initWithMillis(trimMap[TRIM_END_KEY]!!.millis(), 1000L)
      MediaEdits.TrimEdit(start, end)
    }
    else {
      // Without a stored trim, the range runs from zero to Long.MAX_VALUE nanoseconds at timescale
      // 1e9, which leaves the end unbounded.
      MediaEdits.TrimEdit(AVTime.zero(), AVTime.initWithNanos(Long.MAX_VALUE, 1000000000L))
    }

    // The mode is stored as a Long and narrowed to Int; it is 0 when absent.
    val frontbackMode = if (edits.containsKey(FRONTBACK_KEY)) {
      (edits[FRONTBACK_KEY] as Long).toInt()
    }
    else {
      0
    }

    val playerTimeline = if (edits.containsKey(TIMELAPSE_KEY)) {
      @Suppress("UNCHECKED_CAST")
      val timelapseMap = edits[TIMELAPSE_KEY] as Map<String, Any>
      // The speed is read from the nested map under its own key and defaults to 1. The asset is
      // mapped as one segment whose output length is duration divided by speed, using integer
      // division. For example, a duration value of 3000 at speed 4 gives 750.
      val speed = (timelapseMap[TIMELAPSE_SPEED_KEY] ?: 1L) as Long
      val motionBlur = (timelapseMap[TIMELAPSE_MOTION_BLUR_KEY] ?: false) as Boolean

      val segment = PlayerTimeline.Segment(0L, assetDuration.value(), assetDuration.value() / speed)
      PlayerTimeline(assetDuration.timeScale(), arrayOf(segment), booleanArrayOf(motionBlur))
    }
    else {
      PlayerTimeline.defaultTimelineForAssetTime(assetDuration)
    }

    val isStabilized: Boolean = if (edits.containsKey(STABILIZED_KEY)) {
      // Stabilization defaults to true when the key is absent.
      edits[STABILIZED_KEY] as Boolean
    }
    else {
      true
    }

    val level = if (edits.containsKey(LEVEL_KEY)) {
      @Suppress("UNCHECKED_CAST")
      val levelMap = edits[LEVEL_KEY] as Map<String, Any>
      // Each missing level field falls back independently: the horizon defaults to on, and the
      // angles default to 0.0.
      val isHorizonOn = (levelMap[LEVEL_HORIZON_ON_KEY] ?: true) as Boolean
      val rotation = (levelMap[LEVEL_ROTATION_KEY] ?: 0.0) as Double
      val fineTuneAngle = (levelMap[LEVEL_FINE_TUNE_ANGLE_KEY] ?: 0.0) as Double
      MediaEdits.LevelEdit(isHorizonOn, rotation, fineTuneAngle)
    }
    else {
      LevelController.DEFAULT_LEVEL.copy()
    }

    // The fields below overwrite this copy only when a tune map exists. Otherwise the default
    // values stand.
    val colorAdjust = TuneController.DEFAULT_TUNE.copy()

    if (edits.containsKey(TUNE_KEY)) {
      @Suppress("UNCHECKED_CAST")
      val tune = edits[TUNE_KEY] as Map<String, Any>

      val light = (tune[TUNE_LIGHT_KEY] ?: 0.0) as Double
      val contrast = (tune[TUNE_CONTRAST_KEY] ?: 0.0) as Double
      val highlights = (tune[TUNE_HIGHLIGHTS_KEY] ?: 0.0) as Double
      val shadows = (tune[TUNE_SHADOWS_KEY] ?: 0.0) as Double
      val vibrance = (tune[TUNE_VIBRANCE_KEY] ?: 0.0) as Double
      val tone = (tune[TUNE_TONE_KEY] ?: 0.0) as Double

      colorAdjust.brightness = light.toFloat()
      colorAdjust.contrast = contrast.toFloat()
      colorAdjust.highlights = highlights.toFloat()
      colorAdjust.shadows = shadows.toFloat()
      // Stored names map onto different fields: light becomes brightness, vibrance becomes
      // saturation, and tone becomes temperature. A missing entry sets its field to 0.0, not to
      // the default's value.
      colorAdjust.saturation = vibrance.toFloat()
      colorAdjust.temperature = tone.toFloat()
    }

    return MediaEdits(crop, trim, frontbackMode, isStabilized, level, colorAdjust, playerTimeline)
  }
}
