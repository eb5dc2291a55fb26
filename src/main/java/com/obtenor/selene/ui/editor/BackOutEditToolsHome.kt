package com.obtenor.selene.ui.editor

import com.obtenor.selene.util.Analytics

/**
 * Analytics event for backing out of the edit tools home
 */
internal class BackOutEditToolsHome {
    /**
     * Builds a new exit event on every call; nothing is cached.
     */
    fun event(): Analytics.MediaEditExitEvent {
        return Analytics.MediaEditExitEvent()
    }
}
