/*
 * Maps a format-card reply to the view's success or failure callback, posting either one on the
 * main thread.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue

class FormatCameraHandler(
    private val presenter: MainPresenter,
    private val lastKnownDeviceInfo: RyloMessage.DeviceInfoResponse
) : RyloDevice.MessageHandler {
    override fun onMessageResponse(message: RyloMessage.Message?, err: RyloError?) {
        // Errors are reported to the view as a format failure.
        if (err != null) {
            DispatchQueue.onMain { presenter.view?.onFormatFailure() }
            return
        }
        // A reply without a format response triggers no callback at all.
        message?.formatCardResponse?.apply {
            presenter.logger.v("Format camera response: ${status.name}")
            DispatchQueue.onMain {
                if (status == RyloMessage.FormatCardResponse.FormatStatus.FORMAT_OK) {
                    // Capacity comes from the device info captured at construction, not from this
                    // reply, so 64_000_000_000 bytes shows as 64.0.
                    presenter.view?.onFormatSuccess((lastKnownDeviceInfo.totalStorage / 1_000_000_000.0).toFloat())
                } else {
                    presenter.view?.onFormatFailure()
                }
            }
        }
    }
}
