/*
 * Returns a fresh media-info analytics event, taking no arguments.
 */
package com.obtenor.selene.ui.library.thumbnail.holder

import com.obtenor.selene.util.Analytics

internal fun createMediaInfoEvent(): Analytics.MediaInfoEvent {
    return Analytics.MediaInfoEvent()
}
