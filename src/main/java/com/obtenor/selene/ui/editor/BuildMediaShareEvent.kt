/*
 * Wraps the given export event in a share event whose service type is always UNKNOWN, so no share
 * target is recorded.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.util.Analytics
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.buildMediaShareEvent(lastMediaExportEvent: Analytics.MediaExportEvent) = Analytics.MediaShareEvent(
        lastMediaExportEvent,
        Analytics.ServiceType.UNKNOWN
)
