/*
 * Receives the device's reply to a request and discards both the message and any error, taking no
 * action on either.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage

internal object FirmwareUpdateResponseHandler : RyloDevice.MessageHandler {
    override fun onMessageResponse(message: RyloMessage.Message?, e: RyloError?) {}
}
