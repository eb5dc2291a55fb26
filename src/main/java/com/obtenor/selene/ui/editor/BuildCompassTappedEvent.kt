/*
 * Returns a fresh Analytics.CompassTappedEvent; the body never suspends and ignores the receiver
 * scope.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.util.Analytics
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.buildCompassTappedEvent(): Analytics.CompassTappedEvent = Analytics.CompassTappedEvent()
