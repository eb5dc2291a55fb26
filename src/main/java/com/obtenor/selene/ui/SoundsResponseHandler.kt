/*
 * Carries the requested buzzer state with the presenter and shared settings state; an error-free
 * device reply is passed with this handler to a SoundsResponseRunnable on the main thread, and
 * error replies are dropped.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue

internal class SoundsResponseHandler(
        val presenter: MainPresenter,
        val adjustableSettingsState: MainPresenter.AdjustableSettingsState,
        val buzzerSetting: RyloMessage.SetBuzzerState.BuzzerState)
    : RyloDevice.MessageHandler {
    override fun onMessageResponse(message: RyloMessage.Message?, e: RyloError?) {
        if (e == null) {
            DispatchQueue.onMain(SoundsResponseRunnable(this, message))
        }
    }
}
