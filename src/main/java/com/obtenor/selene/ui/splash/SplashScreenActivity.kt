/*
 * Splash entry screen that gets its presenter from the application component and hands itself over
 * as the view. It then carries out the presenter's choice of onboarding, the permission screen, or
 * the editor for an export in progress. Each transition finishes the splash with no animation, so
 * the user can't go back to it.
 */
package com.obtenor.selene.ui.splash

import android.os.Bundle
import com.obtenor.selene.R
import com.obtenor.selene.RyloApplication
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.ui.nux.NuxActivity
import com.obtenor.selene.ui.permission.PermissionActivity
import com.obtenor.selene.ui.splash.di.SplashScreenModule
import com.obtenor.selene.util.ViewUtils
import javax.inject.Inject

class SplashScreenActivity : BaseActivity(R.layout.activity_splash_screen), SplashScreenView {

  @Inject lateinit var presenter: SplashScreenPresenter

  override fun onCreate(savedInstanceState: Bundle?) {
    (application as RyloApplication)
        .component
        .plus(SplashScreenModule())
        .inject(this)
    super.onCreate(savedInstanceState)
    // The injection above must run first, because presenter is lateinit.
    presenter.onTryToAddView(this)
  }

  override fun transitionToNUX() {
    ViewUtils.startActivity(this, NuxActivity::class.java)
    finish()
    overridePendingTransition(0, 0)
  }

  override fun transitionToPermissionActivity() {
    ViewUtils.startActivity(this, PermissionActivity::class.java)
    finish()
    overridePendingTransition(0, 0)
  }

  override fun startEditorScreen(mediaUUID: String, resumeExportData: ViewUtils.ResumeExportData) {
    startActivity(ViewUtils.getEditorIntent(this, mediaUUID, resumeExportData.mediaType, resumeExportData))
    finish()
    overridePendingTransition(0, 0)
  }

  override fun onDestroy() {
    // Detaching first clears the presenter's view, so a late export-status reply can't navigate
    // from a destroyed activity.
    presenter.onTryToRemoveView()
    super.onDestroy()
  }

  override fun canOperateWithoutPermissions(): Boolean {
    return true
  }
}
