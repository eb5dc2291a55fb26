package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloUsbManager
import com.obtenor.selene.device.BLEUtils

internal class PairConnectedRyloHandlerRunnable(private val outer: PairConnectedRyloHandler) :
        Runnable {
    override fun run() {
        if (outer.presenter.view != null) {
            val view = outer.presenter.view!!
            view.hidePairNewRyloDialog()
        }

        // Without every remote permission, ask for them. The Bluetooth device blacklist is cleared
        // only once they are all granted.
        if (!BLEUtils.hasAllRequiredPermissionsForRemote(outer.presenter.context)) {
            outer.presenter.showBLEPermissionDialogIfNecessary()
        } else {
            RyloUsbManager.clearBluetoothDeviceBlacklist()
        }
    }
}
