/*
 * Carries the requested vibe state with the presenter and shared settings state; an error-free
 * device reply is passed with this handler to a VibrationsResponseRunnable on the main thread, and
 * error replies are dropped.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue

internal class VibrationsResponseHandler(
        val presenter: MainPresenter,
        val adjustableSettingsState: MainPresenter.AdjustableSettingsState,
        val vibeSetting: RyloMessage.SetVibeState.VibeState)
    : RyloDevice.MessageHandler {
    override fun onMessageResponse(message: RyloMessage.Message?, e: RyloError?) {
        if (e == null) {
            DispatchQueue.onMain(VibrationsResponseRunnable(this, message))
        }
    }
}
