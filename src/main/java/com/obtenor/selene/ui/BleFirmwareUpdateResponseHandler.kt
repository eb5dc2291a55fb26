/*
 * Receives the device's reply to a request and ignores both the message and any error, so nothing
 * follows a response.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage

internal object BleFirmwareUpdateResponseHandler : RyloDevice.MessageHandler {
    override fun onMessageResponse(message: RyloMessage.Message?, e: RyloError?) {}
}
