/*
 * Main-thread outcome of the paired-status query. A response carrying an error is dropped
 * silently. Otherwise an unpaired device opens the pair-new dialog if a view is attached, and a
 * paired one goes straight to the presenter's Bluetooth permission check.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage

internal class PairDeviceIfNeededRunnable (private val handler: PairDeviceIfNeededHandler,
                                          private val error: RyloError?,
                                          private val response: RyloMessage.Message?) : Runnable {


    override fun run() {
        if (error == null) {
            if (!response!!.isDevicePairedResponse.isPaired) {
                if (handler.presenter.view != null) {
                    handler.presenter.view!!.showPairNewRyloDialog()
                }
            } else {
                handler.presenter.showBLEPermissionDialogIfNecessary()
            }
        }
    }
}
