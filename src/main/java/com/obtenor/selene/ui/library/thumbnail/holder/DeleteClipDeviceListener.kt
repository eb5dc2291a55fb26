package com.obtenor.selene.ui.library.thumbnail.holder

import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.selene.ui.modal.RyloDialog

/**
 * Dismisses the dialog if the camera disconnects while it is showing.
 */
class DeleteClipDeviceListener(private val ryloDialog: RyloDialog) : RyloDevice.Listener {
    override fun onDeviceConnected(device: RyloDevice) {}

    // The delete dialog can't act without the camera, so close it once the camera goes away
    override fun onDeviceDisconnectedBackground(device: RyloDevice) {
        // The disconnect callback runs in the background, but the dialog must be closed on main.
        DispatchQueue.onMain {
            ryloDialog.dismiss()
        }
    }
}
