/*
 * Decides where the app opens. If MediaExportService isn't running, it picks onboarding or the
 * permission screen using NuxUtils. If it is running, it asks for the last known media status and
 * opens the editor only for an in-progress export, and otherwise makes the same choice as when the
 * service is idle. Every navigation goes through the nullable view, so results that arrive after
 * onViewRemoved are ignored.
 */
package com.obtenor.selene.ui.splash

import android.content.Context
import android.os.Bundle
import android.os.ResultReceiver
import com.obtenor.selene.nux.NuxUtils
import com.obtenor.selene.service.MediaExportService
import com.obtenor.selene.ui.base.BasePresenter
import com.obtenor.selene.util.ViewUtils
import java.io.Serializable

class SplashScreenPresenter(val context: Context) : BasePresenter<SplashScreenView>() {

  // The editor is resumed only for a known asset whose export is still in progress.
  private fun shouldResumeEditor(mediaUUID: String?, resumeExportDataSerializable: Serializable?): Boolean {
    return when {
      mediaUUID == null || resumeExportDataSerializable == null -> false
      else -> {
        // A non-null value under this key must be a ResumeExportData, because the cast is
        // unchecked.
        val exportStatus = (resumeExportDataSerializable as ViewUtils.ResumeExportData).exportStatus
        exportStatus is MediaExportService.ExportProgress
      }
    }
  }

  override fun onViewAdded(view: SplashScreenView) {
    super.onViewAdded(view)
    this.view = view
    checkForExportInProgressOrStartApp()
  }

  private fun handleExportServiceNotRunning() {
    if (!NuxUtils.hasCompletedNux(context)) {
      view?.transitionToNUX()
    } else {
      view?.transitionToPermissionActivity()
    }
  }

  private fun checkForExportInProgressOrStartApp() {
    if (!MediaExportService.isRunning) {
      handleExportServiceNotRunning()
    } else {
      // With a null handler, the ResultReceiver delivers the reply on the thread that sends it
      // instead of posting it to a looper.
      MediaExportService.getLastKnownMediaStatus(context, object : ResultReceiver(null) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
          super.onReceiveResult(resultCode, resultData)
          val mediaUUID = resultData.getString("asset_uuid")
          val resumeExportDataSerializable = resultData.getSerializable("resume_export_data")
          if (shouldResumeEditor(mediaUUID, resumeExportDataSerializable)) {
            val resumeExportData = resumeExportDataSerializable as ViewUtils.ResumeExportData
            // shouldResumeEditor returned false for a null id, so mediaUUID is not null here.
            view?.startEditorScreen(mediaUUID!!, resumeExportData)
          } else {
            // A running service with no export in progress falls back to the normal start.
            handleExportServiceNotRunning()
          }
        }
      })
    }
  }

  override fun onViewRemoved() {
    this.view = null
    super.onViewRemoved()
  }
}
