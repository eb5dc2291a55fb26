/*
 * On a success reply, records the requested vibe state as current and tells the view whether
 * vibration is on; without a success response neither state nor view changes.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.proto.RyloMessage

internal class VibrationsResponseRunnable(private val handler: VibrationsResponseHandler,
                              private val response: RyloMessage.Message?)
    : Runnable {
    override fun run() {
        if (response?.successResponse != null) {
            handler.adjustableSettingsState.vibeState = handler.vibeSetting
            handler.presenter.view?.setRyloVibration(
                    handler.vibeSetting == RyloMessage.SetVibeState.VibeState.VIBE_ENABLE)
        }
    }
}
