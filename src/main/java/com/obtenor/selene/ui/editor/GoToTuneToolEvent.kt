package com.obtenor.selene.ui.editor

import com.obtenor.selene.util.Analytics

/**
 * Analytics event for selecting the tune tool
 */
internal class GoToTuneToolEvent {
    fun event(): Analytics.MediaToolSelectedEvent {
        // Tags the tool-selected event with EditState.TUNE; a new event per call.
        return Analytics.MediaToolSelectedEvent(BaseEditorPresenter.EditState.TUNE)
    }
}
