/*
 * On the main thread, stores the quality from an advanced settings reply in the shared settings
 * state, then shows it if the presenter's view is not null; other replies change nothing.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.proto.RyloMessage

internal class QualityResponseRunnable(
        private val handler: QualityResponseHandler,
        private val response: RyloMessage.Message?)
    : Runnable {
    override fun run() {
        val adv = response?.advancedSettingsResponse
        if (adv != null) {
            handler.adjustableSettingsState.run {
                qualitySetting = adv.qualitySetting
            }
            handler.presenter.view?.setRyloQuality(adv.qualitySetting)
        }
    }
}
