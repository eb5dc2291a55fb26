/*
 * Navigation targets the splash presenter calls to send the user to the next screen.
 */
package com.obtenor.selene.ui.splash

import com.obtenor.androidcommons.ui.BaseView
import com.obtenor.selene.util.ViewUtils

interface SplashScreenView : BaseView {

  fun transitionToNUX()

  fun transitionToPermissionActivity()

  fun startEditorScreen(mediaUUID: String, resumeExportData: ViewUtils.ResumeExportData)
}
