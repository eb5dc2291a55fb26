/*
 * Receives the device-info reply and stores it on the presenter as lastKnownDeviceInfo on the
 * calling thread. It then posts a RequestDeviceInfoRunnable to the main thread. An error, a null
 * message or a missing deviceInfoResponse is only logged.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue

internal class RequestDeviceInfoHandler(val presenter: MainPresenter, val isNewConnection: Boolean) :
        RyloDevice.MessageHandler {

    override fun onMessageResponse(message: RyloMessage.Message?, error: RyloError?) {
        if (error == null && message != null && message.deviceInfoResponse != null) {
            presenter.lastKnownDeviceInfo = message.deviceInfoResponse
            DispatchQueue.onMain(RequestDeviceInfoRunnable(this, message))
        } else {
            presenter.logger.e("error retrieving device info: ${error?.errorMessage}")
        }
    }
}
