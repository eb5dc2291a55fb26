/*
 * On click, sends a store-credential request with an empty UUID when a device is connected,
 * logging whatever response or error comes back, then toasts and dismisses the settings dialog.
 */
package com.obtenor.selene.util

import android.view.View
import com.obtenor.androidcommons.api.RyloAPI
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage

class RyloPairingResetListener(private val dialog: InternalSettingsDialog): View.OnClickListener {
    override fun onClick(view: View) {
        // With no connection nothing is sent, yet the toast and dismissal below still run.
        if (RyloDevice.isConnected()) {
            RyloAPI.sendStoreCredentialRequestWithUuid("", object: RyloDevice.MessageHandler {
                override fun onMessageResponse(message: RyloMessage.Message?, e: RyloError?) {
                    // Either argument may be null; string concatenation prints "null" for it.
                    dialog.logger.d(message.toString() + " " + e)
                }
            })
        }
        dialog.showMessageAndDismiss("Rylo pairing reset")
    }
}
