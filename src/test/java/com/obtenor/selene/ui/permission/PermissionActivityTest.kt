/*
 * Robolectric tests of the storage permission screen: each builds PermissionActivity through
 * setup(), plays the system dialog's reply with StartRunner.answerPermissions, then reads the next
 * started screen from StartRunner.startedBy. The screen must ask for the two permissions one
 * request at a time, skip asking when both are already held, and send a user who denied without
 * rationale to the app's settings.
 */
package com.obtenor.selene.ui.permission

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.provider.Settings
import com.obtenor.selene.StartRunner
import com.obtenor.selene.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest
{
    private val app = RuntimeEnvironment.getApplication()
    // Index 0 is the permission the screen is expected to ask for first.
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    // Returns the permissions named in the request it answered, so a test can check which one was
    // asked.
    private fun answer(activity: PermissionActivity, grant: Boolean) = StartRunner.answerPermissions(activity, grant)

    @Test
    fun asksForEachStoragePermissionInTurnThenOpensTheLibrary()
    {
        val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()

        assertEquals(listOf(storage[0]), answer(activity, true).toList())
        assertNull(StartRunner.startedBy(activity))
        assertEquals(listOf(storage[1]), answer(activity, true).toList())

        assertTrue(activity.isFinishing)
        // A null from startedBy throws a NullPointerException here rather than failing an
        // assertion.
        assertEquals(MainActivity::class.java.name, StartRunner.startedBy(activity).component!!.className)
        // the daily firmware check is scheduled once everything is granted
        assertNotNull(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm)
    }

    @Test
    fun grantedBeforeGoesStraightToTheLibrary()
    {
        // Granted before the activity is built, so its setup already finds both held.
        shadowOf(app).grantPermissions(*storage)

        val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()

        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(MainActivity::class.java.name, StartRunner.startedBy(activity).component!!.className)
    }

    @Test
    fun aDenialNotToBeAskedAgainSendsTheUserToTheAppSettings()
    {
        val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        // False after a denial is what Android reports once the user has chosen not to be asked
        // again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storage[0], false)

        answer(activity, false)

        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, StartRunner.startedBy(activity).action)
        // asks again, until the user gives up after five asks
        assertEquals(storage[0], shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // With the denial above, these answer five requests in all, and the fifth denial must
        // finish the screen.
        repeat(4) { answer(activity, false) }
        assertTrue(activity.isFinishing)
    }
}
