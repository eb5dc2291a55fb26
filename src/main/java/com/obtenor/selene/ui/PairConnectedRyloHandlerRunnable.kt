/*
 * Main-thread follow-up to a pairing response. It hides the pair-new dialog when a view is
 * attached. It then either asks for Bluetooth permissions through the presenter or, once every
 * required permission is held, clears the Bluetooth device blacklist.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloUsbManager
import com.obtenor.selene.device.BLEUtils

internal class PairConnectedRyloHandlerRunnable(private val handler: PairConnectedRyloHandler) :
        Runnable {
    override fun run() {
        if (handler.presenter.view != null) {
            val view = handler.presenter.view!!
            view.hidePairNewRyloDialog()
        }

        if (!BLEUtils.hasAllRequiredPermissionsForRemote(handler.presenter.context)) {
            handler.presenter.showBLEPermissionDialogIfNecessary()
        } else {
            RyloUsbManager.clearBluetoothDeviceBlacklist()
        }
    }
}
