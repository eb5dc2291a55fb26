/*
 * Holds an endFov value and builds a fresh Analytics.PinchEndEvent from it on each event call.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.util.Analytics

/**
 * endFov reaches PinchEndEvent unchanged.
 */
internal class PinchEndEventSource(private val endFov: Double) {
    fun event(): Analytics.PinchEndEvent {
        return Analytics.PinchEndEvent(endFov)
    }
}
