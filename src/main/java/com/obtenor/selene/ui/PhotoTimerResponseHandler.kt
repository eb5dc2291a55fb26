/*
 * Receives the device's reply to a photo timer change and, when no error came back, posts a
 * TogglePhotoTimerRunnable holding this handler and the reply to the main thread; error replies
 * produce no callback.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Time

internal class PhotoTimerResponseHandler(
        val presenter: MainPresenter,
        val adjustableSettingsState: MainPresenter.AdjustableSettingsState,
        val photoDelay: Time)
    : RyloDevice.MessageHandler {
    override fun onMessageResponse(message: RyloMessage.Message?, e: RyloError?) {
        if (e == null) {
            DispatchQueue.onMain(TogglePhotoTimerRunnable(this, message))
        }
    }
}
