/*
 * Drives trim editing on a timeline view by switching between editing the start and end handles,
 * keeping the edited trim, and returning the view to scrub mode on submit or cancel. Before a
 * handle switch, the other handle's position is saved on the view, so both ends persist. Each
 * state change is reported to the listener, which also receives the current state as soon as it is
 * set.
 */
package com.obtenor.selene.ui.editor.controller

import com.obtenor.androidcommons.util.AVTime
import com.obtenor.selene.model.mediaedits.MediaEdits
import com.obtenor.selene.ui.editor.timeline.TimelineView

class TrimController(
    videoDuration: AVTime,
    private val timelineView: TimelineView,
    trim: MediaEdits.TrimEdit) {

  val defaultTrim: MediaEdits.TrimEdit = MediaEdits.TrimEdit(AVTime.zero(), videoDuration)
  var currentTrim: MediaEdits.TrimEdit = trim.copy()
    private set
  private var lastSavedEdits: MediaEdits.TrimEdit = trim.copy()
  private var currentTrimMode: TrimMode = TrimMode.NONE

  private var listener: Listener? = null

  interface Listener {
    fun onSetTrimUiState(trimMode: TrimMode, trim: MediaEdits.TrimEdit)
  }

  fun setListener(listener: Listener) {
    this.listener = listener
    listener.onSetTrimUiState(currentTrimMode, currentTrim)
  }

  enum class TrimMode {
    NONE, START, END
  }

  fun enterTrim() {
    setStartTrimMode()
  }

  fun setStartTrimMode() {
    // Leaving END saves the end handle before the view switches to the start handle.
    if (currentTrimMode == TrimMode.END) {
      timelineView.saveTrimEnd()
    }

    currentTrimMode = TrimMode.START
    timelineView.setTrimStartMode()
    timelineView.performInternalMove(currentTrim.trimStart, true)
    listener?.onSetTrimUiState(currentTrimMode, currentTrim)
  }

  fun setEndTrimMode() {
    if (currentTrimMode == TrimMode.START) {
      timelineView.saveTrimStart()
    }

    currentTrimMode = TrimMode.END
    timelineView.setTrimEndMode()
    timelineView.performInternalMove(currentTrim.trimEnd, true)
    listener?.onSetTrimUiState(currentTrimMode, currentTrim)
  }

  /**
   * Returns true and leaves trim mode when the trim matches the last submitted one. Otherwise it
   * returns false with nothing reset, and confirmCancelEdits must be called to discard the
   * changes.
   */
  fun cancelEdits(): Boolean {
    val isSameAudioFilter = this.currentTrim == this.lastSavedEdits
    if (isSameAudioFilter) { restablishState() }
    return isSameAudioFilter
  }

  fun confirmCancelEdits() {
    this.currentTrim = lastSavedEdits.copy()
    restablishState()
  }

  private fun restablishState() {
    // Moves the active handle back to its saved position and saves it there before leaving trim
    // mode.
    when (currentTrimMode) {
      TrimMode.START -> {
        timelineView.performInternalMove(lastSavedEdits.trimStart)
        timelineView.saveTrimStart()
      }
      TrimMode.END -> {
        timelineView.performInternalMove(lastSavedEdits.trimEnd)
        timelineView.saveTrimEnd()
      }
      else -> Unit
    }

    currentTrimMode = TrimMode.NONE
    timelineView.setScrubMode()
    listener?.onSetTrimUiState(currentTrimMode, currentTrim)
  }

  fun submitEdits() {
    when (currentTrimMode) {
      TrimMode.START -> timelineView.saveTrimStart()
      TrimMode.END -> timelineView.saveTrimEnd()
      else -> Unit
    }

    currentTrimMode = TrimMode.NONE
    lastSavedEdits = currentTrim.copy()
    timelineView.setScrubMode()
    listener?.onSetTrimUiState(currentTrimMode, currentTrim)
  }
}
