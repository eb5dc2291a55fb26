/*
 * Turns a device-info reply into a firmware step: either resume polling a stored download, or
 * start a new update check for the reported version. The choice is made on the main thread, and
 * only the check itself runs on an IO coroutine.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.selene.device.fwupdate.FirmwareOTAManager
import com.obtenor.selene.util.FirmwareVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CheckForNewFirmwareUpdateHandler(private val presenter: MainPresenter) : RyloDevice.MessageHandler {

    override fun onMessageResponse(message: RyloMessage.Message?, e: RyloError?) {
        // A failed request ends here, and no view callback reports it.
        if (e != null)
            return

        val deviceInfo = message?.deviceInfoResponse ?: return
        val fwVersion = FirmwareVersion(deviceInfo.fwVersion)

        DispatchQueue.onMain {
            // A stored download id means a download already exists, so polling resumes instead of
            // starting a second check.
            if (FirmwareOTAManager.getCurrentDownloadId(presenter.context) != null) {
                //Resume download
                presenter.queryDownloadStatePeriodically(
                        presenter.context,
                        fwVersion,
                        FirmwareOTAManager.getCurrentDownloadId(presenter.context)!!)
            } else {
                //Start new download
                presenter.view?.onCheckingForFirmwareUpdate()
                presenter.launch(Dispatchers.IO) {
                    // The check begins one second after the view is told that a check is under
                    // way.
                    delay(1000)
                    FirmwareOTAManager.checkOTAForPluggedInDevice(
                            presenter.context,
                            fwVersion,
                            presenter)
                }
            }
        }
    }
}
