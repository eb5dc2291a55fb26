/*
 * Callbacks the connect presenter uses on its screen: switching UI states, showing upload
 * progress, storing device info, showing an error dialog and skipping ahead.
 */
package com.obtenor.selene.ui.nux.connect

import com.obtenor.selene.ui.nux.NuxView

interface NuxConnectView : NuxView {

    fun storeLastKnownDeviceInfo(fwVersion: String, serialNumber: String)

    fun setUploadingProgress(progress: Int)

    fun setSyncedUiState()

    fun setConnectUiState()

    fun setUpdateCompletedUiState()

    fun setUploadingUiState()

    fun showFirmwareErrorDialog()

    fun setDeviceConnected()

    fun fwUpdateFailedAdvanceToNextScreen()

}
