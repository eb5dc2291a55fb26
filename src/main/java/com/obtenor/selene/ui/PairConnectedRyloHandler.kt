/*
 * Message handler for the pairing request. Whatever response or error arrives, it posts a
 * PairConnectedRyloHandlerRunnable to the main thread, and that runnable reaches the presenter
 * through this handler.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue

internal class PairConnectedRyloHandler(val presenter: MainPresenter) :
        RyloDevice.MessageHandler {
    override fun onMessageResponse(message: RyloMessage.Message?, e: RyloError?) {
        DispatchQueue.onMain(PairConnectedRyloHandlerRunnable(this))
    }
}
