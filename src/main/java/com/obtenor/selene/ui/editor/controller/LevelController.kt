/*
 * Holds the level edit being worked on and mirrors it onto the front and back camera timelines as
 * a roll angle and a horizon-level flag. The timelines are retained in the constructor and must be
 * released through release. Edits change currentLevel in place, submitEdits records it as the
 * saved state, and cancelEdits with confirmCancelEdits roll back to that state.
 */
package com.obtenor.selene.ui.editor.controller

import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.core.CameraTimeline
import com.obtenor.selene.model.mediaedits.MediaEdits

class LevelController(
    levelEdit: MediaEdits.LevelEdit,
    private val frontTimeline: CameraTimeline,
    private val backTimeline: CameraTimeline) {

  var currentLevel: MediaEdits.LevelEdit = levelEdit.copy()
    private set
  private var lastSavedEdits: MediaEdits.LevelEdit = levelEdit.copy()

  private var listener: Listener? = null

  interface Listener {
    fun onSetLevelUiState(level: MediaEdits.LevelEdit)
  }

  fun setListener(listener: Listener) {
    this.listener = listener
    listener.onSetLevelUiState(currentLevel)
  }

  /**
   * Retaining comes before setAngle so the timelines are held when the initial angle is pushed to
   * them.
   */
  init {
    frontTimeline.retain()
    backTimeline.retain()
    setAngle()
  }

  fun toggleHorizonLeveled() {
    val horizonLevelOn = !currentLevel.isHorizonLevelOn
    currentLevel.isHorizonLevelOn = horizonLevelOn
    frontTimeline.setLevelRoll(horizonLevelOn)
    backTimeline.setLevelRoll(horizonLevelOn)
    listener?.onSetLevelUiState(currentLevel)
  }

  fun cycleRotation() {
    currentLevel.rotate()
    setAngle()
  }

  /** @param fineTuneFactor = -1f to 1f */
  fun adjustRotation(fineTuneFactor: Float) {
    logger.v("fineTuneFactor=$fineTuneFactor")
    // Out-of-range input is clamped: for example, 0.5 gives 0.5 * PI/16, about 0.098, while 3 is
    // treated as 1.
    val boundedFactor = when {
      fineTuneFactor > 1f -> 1f
      fineTuneFactor < -1f -> -1f
      else -> fineTuneFactor
    }
    val fineTuneAngle = boundedFactor * TUNE_RANGE
    currentLevel.fineTuneAngle = fineTuneAngle
    logger.v("fineTuneAngle=$fineTuneAngle")

    setAngle()
  }

  fun submitEdits() {
    lastSavedEdits = currentLevel.copy()
    listener?.onSetLevelUiState(currentLevel)
  }

  /**
   * Returns true when nothing has changed since the last submit. It does not revert anything; the
   * caller uses confirmCancelEdits for that.
   */
  fun cancelEdits(): Boolean {
    return lastSavedEdits == currentLevel
  }

  fun confirmCancelEdits() {
    currentLevel = lastSavedEdits.copy()
    setAngle()
    frontTimeline.setLevelRoll(currentLevel.isHorizonLevelOn)
    backTimeline.setLevelRoll(currentLevel.isHorizonLevelOn)
    listener?.onSetLevelUiState(currentLevel)
  }

  fun release() {
    frontTimeline.release()
    backTimeline.release()
  }

  private fun setAngle() {
    frontTimeline.setRollAngle(currentLevel.angle())
    backTimeline.setRollAngle(currentLevel.angle())
  }

  companion object {
    val logger = Logger(LevelController::class.java)

    val DEFAULT_LEVEL = MediaEdits.LevelEdit(true, 0.0, 0.0)
    const val TUNE_RANGE = Math.PI / 16.0
  }
}
