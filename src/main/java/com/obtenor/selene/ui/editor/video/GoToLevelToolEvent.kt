/*
 * Returns a media-tool-selected analytics event for the LEVEL edit state; the body never actually
 * suspends.
 */
package com.obtenor.selene.ui.editor.video

import com.obtenor.selene.ui.editor.BaseEditorPresenter
import com.obtenor.selene.util.Analytics

private suspend fun goToLevelToolEvent(): Analytics.MediaToolSelectedEvent {
    return Analytics.MediaToolSelectedEvent(BaseEditorPresenter.EditState.LEVEL)
}
