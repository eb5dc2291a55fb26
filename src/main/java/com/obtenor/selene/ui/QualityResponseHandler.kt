/*
 * Receives the device's reply to a quality request and, when no error came back, hands this
 * handler and the reply to a QualityResponseRunnable on the main thread.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue

internal class QualityResponseHandler(
        val presenter: MainPresenter,
        val adjustableSettingsState: MainPresenter.AdjustableSettingsState)
    : RyloDevice.MessageHandler {
    override fun onMessageResponse(message: RyloMessage.Message?, e: RyloError?) {
        if (e == null) {
            DispatchQueue.onMain(QualityResponseRunnable(this, message))
        }
    }
}
