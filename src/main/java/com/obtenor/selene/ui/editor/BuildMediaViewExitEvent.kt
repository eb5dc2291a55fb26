/*
 * Returns a new Analytics.MediaViewExitEvent with no arguments, without suspending.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.util.Analytics
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.buildMediaViewExitEvent() = Analytics.MediaViewExitEvent(
)
