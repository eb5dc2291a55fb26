/*
 * Builds the dependency graph, wires logging and crash reporting, then starts the device,
 * notification, GL, thumbnail and analytics helpers in a fixed order. The native library loads
 * when the class is initialized, before onCreate runs. Crash reporting starts before anything that
 * logs to it, and the stored user email is reattached on each launch.
 */
package com.obtenor.selene

import android.content.pm.PackageManager
import android.text.TextUtils
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.ndk.CrashlyticsNdk
import com.github.anrwatchdog.ANRWatchDog
import com.obtenor.androidcommons.MagentaApplication
import com.obtenor.androidcommons.MagentaModule
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.core.GLContext
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.device.NotificationHelper
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.CrashlyticsAppender
import com.obtenor.selene.util.FeedbackAppender
import com.obtenor.selene.util.GLUtils
import io.fabric.sdk.android.Fabric
import java.io.File

class RyloApplication : MagentaApplication() {

  override fun getComponent(): RyloComponent {
    // The cast holds only once onCreate has stored the RyloComponent built below.
    return super.getComponent() as RyloComponent
  }

  override fun onCreate() {
    super.onCreate()

    component = DaggerRyloComponent.builder()
        .ryloModule(RyloModule(this))
        .magentaModule(MagentaModule(this))
        .build()

    Logger.addLogAppender(FeedbackAppender.getInstance(this))

    try {
      appVersion = packageManager.getPackageInfo(packageName, 0).versionName
      appVersionCode = packageManager.getPackageInfo(packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
      logger.e("Shouldn't happen", e)
      // Looking up the app's own package name is not expected to fail; if it does, startup stops
      // here.
      throw IllegalStateException("WTF. Why wasn't our package found")
    }

    // Fabric is set up here, before the Crashlytics calls that follow use it.
    Fabric.with(this, Crashlytics(), CrashlyticsNdk())
    initCrashlyticsLogger()

    val userEmail = ProfileUtils.getEmail(this)
    if (!TextUtils.isEmpty(userEmail)) {
      Crashlytics.setUserEmail(userEmail)
    }


    ANRWatchDog().setANRListener(ANRWatchDog.ANRListener { error -> Crashlytics.logException(error) }).start()

    val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    // Logs the crash through Logger first, then passes it to the previous handler so the
    // platform's normal crash handling still happens.
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      Logger.onCrash(throwable)
      defaultHandler?.uncaughtException(thread, throwable)
    }

    DeviceCompatUtils.initialize(this)

    FeedbackAppender.getInstance(this).deleteAllCrashesOlderThanOneDay()

    NotificationHelper.setupMediaChannelIfNecessary(this)

    GLContext.setRequiresCompatibilityMode(GLUtils.requiresCompatibilityMode())

    ProjectThumbnailGenerator.initialize(this)

    Analytics.initialize(this)

    cleanupOldLivePreviewCacheDirectory()
  }

  private fun initCrashlyticsLogger() {
    Logger.addLogAppender(CrashlyticsAppender())
    logger.v("init crashlytics logger complete")
  }

  private fun cleanupOldLivePreviewCacheDirectory() {
    val oldCacheDir = File(cacheDir.toString() + File.separator + ".livepreviewcache")
    // File.delete removes only a file or an empty directory, so a non-empty old cache stays and
    // nothing is logged.
    if (oldCacheDir.delete()) {
      logger.d("Removed legacy livepreview cache directory")
    }
  }

  companion object {
    private val logger = Logger(RyloApplication::class.java)

    var appVersion: String? = null
      private set
    var appVersionCode: Int = 0
      private set

    init {
      // Runs once when the class is first initialized; a missing library fails with
      // UnsatisfiedLinkError here.
      System.loadLibrary("selene")
      logger.i("loaded selene library")
    }
  }
}
