/*
 * Keeps the current front/back display mode, advances it on each cycle request, tells the listener
 * the new mode and logs an analytics event for it. Modes 1 to 4 repeat in turn, and 0 is reached
 * only as a starting value.
 */
package com.obtenor.selene.ui.editor.controller

import com.obtenor.selene.util.Analytics
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class FrontbackController(frontbackMode: Int, val listener: Listener) {
  var currentFrontbackMode: Int = frontbackMode
    private set

  fun cycleFrontback() {
    // From 3 this gives 4, and from 4 it wraps to 0, which the next line turns into 1.
    val nextFrontback = (currentFrontbackMode + 1) % 5

    // 0 and 4 are both off
    currentFrontbackMode = if (nextFrontback == 0) 1 else nextFrontback

    listener.onFrontbackModeChanged(currentFrontbackMode)

    logFrontbackToggledEvent()
  }

  private fun logFrontbackToggledEvent() {
    val mode = when (currentFrontbackMode) {
      1 -> Analytics.FrontbackMode.CIRCLE
      2 -> Analytics.FrontbackMode.PILL
      3 -> Analytics.FrontbackMode.SPLIT
      0, 4 -> Analytics.FrontbackMode.OFF
      else -> Analytics.FrontbackMode.OFF
    }
    Analytics.log(
        GlobalScope.async {
          Analytics.FrontbackToggledEvent(mode)
        })
  }

  interface Listener {
    /** @param frontbackMode Int representing frontback mode. */
    fun onFrontbackModeChanged(frontbackMode: Int)
  }

  companion object {
    const val DEFAULT_FRONTBACK = 0
  }
}
