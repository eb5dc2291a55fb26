/*
 * On a success reply, records the requested buzzer state as current and tells the view whether
 * sounds are on; without a success response neither state nor view changes.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.proto.RyloMessage

internal class SoundsResponseRunnable(private val handler: SoundsResponseHandler,
                          private val response: RyloMessage.Message?
) : Runnable {
    override fun run() {
        if (response?.successResponse != null) {
            handler.adjustableSettingsState.buzzerState = handler.buzzerSetting
            handler.presenter.view?.setRyloSounds(
                    handler.buzzerSetting == RyloMessage.SetBuzzerState.BuzzerState.BUZZER_ENABLE)
        }
    }
}
