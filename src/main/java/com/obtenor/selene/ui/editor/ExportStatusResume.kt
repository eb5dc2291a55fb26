/*
 * Reconnects the editor to an export after a one-second wait: it registers the presenter as
 * observer for this media's export, then asks MediaExportService for the last known status and
 * forwards that status to the presenter through a ResultReceiver.
 */
package com.obtenor.selene.ui.editor

import android.content.Context
import android.os.Bundle
import android.os.ResultReceiver
import com.obtenor.selene.service.MediaExportService
import com.obtenor.selene.util.ViewUtils
import kotlinx.coroutines.delay

internal class ExportStatusResume(
    private val presenter: BaseEditorPresenter<*>,
    private val mediaUuid: String,
    private val context: Context) {
    suspend fun resume() {
        delay(1000)
        presenter.addExportObserver(mediaUuid)
        val resultReceiver = object: ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                super.onReceiveResult(resultCode, resultData)
                // Bundles without the resume_export_data key are ignored, so the presenter gets no
                // notification.
                if (resultData.containsKey("resume_export_data")) {
                    val exportData = resultData.getSerializable("resume_export_data") as ViewUtils.ResumeExportData
                    presenter.onNewExportNotification(exportData.exportStatus)
                }
            }
        }
        MediaExportService.getLastKnownMediaStatus(context, resultReceiver)
    }
}
