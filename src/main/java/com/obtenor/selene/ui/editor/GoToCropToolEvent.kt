package com.obtenor.selene.ui.editor

import com.obtenor.selene.util.Analytics

/**
 * Analytics event for selecting the crop tool
 */
internal class GoToCropToolEvent {
    fun event(): Analytics.MediaToolSelectedEvent {
        // Tags the tool-selected event with EditState.CROP; a new event per call.
        return Analytics.MediaToolSelectedEvent(BaseEditorPresenter.EditState.CROP)
    }
}
