/*
 * Robolectric tests that the package's launcher activity is the splash screen, that it has
 * finished by the end of setup, and that it opens onboarding on a first run but the permission
 * screen once NuxUtils has recorded onboarding as done.
 */
package com.obtenor.selene.ui.splash

import com.obtenor.selene.StartRunner
import com.obtenor.selene.nux.NuxUtils
import com.obtenor.selene.ui.nux.NuxActivity
import com.obtenor.selene.ui.permission.PermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest
{
    private fun launchAndFollow(): String
    {
        val app = RuntimeEnvironment.getApplication()
        // This is null, and the test fails here, when the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashScreenActivity::class.java.name, launch.component!!.className)
        // Built with the launch intent, as the system would start it.
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()
        assertTrue(splash.isFinishing)
        return StartRunner.startedBy(splash).component!!.className
    }

    @Test
    fun firstRunGoesToOnboarding()
    {
        assertEquals(NuxActivity::class.java.name, launchAndFollow())
    }

    @Test
    fun laterRunsGoToThePermissionScreen()
    {
        NuxUtils.setHasCompletedNux(RuntimeEnvironment.getApplication())

        assertEquals(PermissionActivity::class.java.name, launchAndFollow())
    }
}
