package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue

/**
 * Checks with Rylo to see whether it's been paired with Selene before. If not, show pairing dialog.
 */
internal class PairDeviceIfNeededHandler(val presenter: MainPresenter) :
    RyloDevice.MessageHandler {
  override fun onMessageResponse(response: RyloMessage.Message?, error: RyloError?) {
    // Response and error are passed through unchanged, and the paired check and any dialog run on
    // the main thread.
    DispatchQueue.onMain(PairDeviceIfNeededRunnable(this, error, response))
  }
}
