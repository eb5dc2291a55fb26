/*
 * Adds remote-library view callbacks for a failed USB transfer and for a changed or missing
 * device.
 */
package com.obtenor.selene.ui.library.onrylo

import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.selene.ui.library.remote.RemoteLibraryView

interface OnRyloLibraryView: RemoteLibraryView {
    fun showUSBTransferFailedError()
    fun onCurrentDeviceChanged(type: RyloAccessory.AccessoryType)
    fun onNoDeviceConnected()
}
