/*
 * Robolectric tests cover shared BaseActivity behaviour through two minimal subclasses over a
 * platform list-item layout: one keeps the default permission rule, the other reports it can work
 * without permissions. The plain Application in Config keeps the app's own application class out
 * of these tests. They check the handoff to PermissionActivity when storage permissions are
 * missing, delivery of optional permission results, the keep-screen-on window flag, the shared
 * toast layer and its timing, and shake detection from injected accelerometer events.
 */
package com.obtenor.selene.ui.base

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import com.obtenor.selene.R
import com.obtenor.selene.ui.RequestCodes
import com.obtenor.selene.ui.feedback.FeedbackActivity
import com.obtenor.selene.ui.permission.PermissionActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * Keeps BaseActivity's default, so it stays open only when storage permissions are granted.
 */
class NeedsPermissionsActivity : BaseActivity(android.R.layout.simple_list_item_1)

class WorksWithoutPermissionsActivity : BaseActivity(android.R.layout.simple_list_item_1)
{
    /**
     * Returning true lets this screen stay open without any grants, which every test below except
     * the first two relies on.
     */
    override fun canOperateWithoutPermissions(): Boolean = true
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseActivityTest
{
    private fun grantStoragePermissions()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @Test
    fun withoutRequiredPermissionsHandsOverToPermissionActivity()
    {
        // Without grants, setup ends with the activity finishing and PermissionActivity queued as
        // its next started activity.
        val activity = Robolectric.buildActivity(NeedsPermissionsActivity::class.java).setup().get()

        assertTrue(activity.isFinishing)
        assertEquals(PermissionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun withRequiredPermissionsStays()
    {
        grantStoragePermissions()
        val activity = Robolectric.buildActivity(NeedsPermissionsActivity::class.java).setup().get()

        assertFalse(activity.isFinishing)
        // With both storage permissions granted nothing else is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun screenThatWorksWithoutPermissionsStays()
    {
        val activity = Robolectric.buildActivity(WorksWithoutPermissionsActivity::class.java).setup().get()

        assertFalse(activity.isFinishing)
    }

    @Test
    fun optionalPermissionResultsReachTheCallbackOncePerPermission()
    {
        val activity = Robolectric.buildActivity(WorksWithoutPermissionsActivity::class.java).setup().get()
        val results = mutableListOf<Pair<String, Int>>()
        // The callback receives each permission with its own result.
        activity.requestOptionalPermission(listOf(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION)) { permission, result ->
            results.add(permission to result)
        }

        // Results arrive in the arrays' order, one callback per permission.
        activity.onRequestPermissionsResult(RequestCodes.RYLO_OPTIONAL_PERMISSIONS_REQUEST,
                arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION),
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        // A result for another request does not reach the callback.
        activity.onRequestPermissionsResult(RequestCodes.RYLO_REQUIRED_PERMISSIONS_REQUEST,
                arrayOf(Manifest.permission.BLUETOOTH), intArrayOf(PackageManager.PERMISSION_GRANTED))

        // Exactly the two optional results are recorded, in order; the required-request result
        // added nothing.
        assertEquals(listOf(Manifest.permission.BLUETOOTH to PackageManager.PERMISSION_GRANTED,
                Manifest.permission.ACCESS_COARSE_LOCATION to PackageManager.PERMISSION_DENIED), results)
    }

    @Test
    fun keepScreenOnTogglesTheWindowFlag()
    {
        val activity = Robolectric.buildActivity(WorksWithoutPermissionsActivity::class.java).setup().get()
        // A lambda, so each call reads the window's current flags rather than a snapshot.
        val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }

        activity.keepScreenOn()
        assertTrue(flags() != 0)
        activity.doNotKeepScreenOn()
        assertEquals(0, flags())
    }

    @Test
    fun toastsShareOneLayerAboveTheContentAndStayTheirFullTime()
    {
        val activity = Robolectric.buildActivity(WorksWithoutPermissionsActivity::class.java).setup().get()

        activity.ryloToast.show(R.drawable.follow_this, R.string.following)
        activity.bottomRyloToast.show(R.drawable.icon_phone, R.string.phone_storage_low, R.string.swipe_left_to_delete)

        assertTrue(activity.ryloToast.isShowing())
        assertTrue(activity.bottomRyloToast.isShowing())
        // Both toasts' containers share one RelativeLayout parent.
        val layer = activity.ryloToast.containerView.parent as RelativeLayout
        assertTrue(layer === activity.bottomRyloToast.containerView.parent)
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        // The layer is the last child of the content view, so it draws above the screen's own
        // views.
        assertTrue(layer === content.getChildAt(content.childCount - 1))
        // The layer itself takes no clicks.
        assertFalse(layer.isClickable)
        assertEquals(View.VISIBLE, activity.ryloToast.containerView.visibility)

        // A toast shown 4 s into a 5 s one still shows 2 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        activity.ryloToast.show(R.drawable.follow_this, R.string.press_longer)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The first toast ends at 5 s; the second show at 4 s plus 2 s more reaches 6 s, so it is
        // still showing only because the new show restarted the full time.
        assertTrue(activity.ryloToast.isShowing())
    }

    @Test
    fun shakeOpensFeedbackOnlyPastTheThreshold()
    {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The accelerometer is added before the activity is built, so it is available when the
        // activity registers for sensor events.
        shadowOf(sensorManager).addSensor(accelerometer)
        val activity = Robolectric.buildActivity(WorksWithoutPermissionsActivity::class.java).setup().get()

        // Gravity stays on z and only x varies; the magnitude is sqrt(x² + 9.81²), so x = 4 gives
        // about 10.6 m/s² (1.1 g) and x = 28 about 29.7 m/s² (3 g). Timestamps are in nanoseconds.
        fun accelerate(x: Float, timestampNanos: Long) = shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(timestampNanos)
                        .setValues(floatArrayOf(x, 0f, SensorManager.GRAVITY_EARTH)).build())

        // Walking pace, about 1.1 g: no shake.
        accelerate(4f, 2_000_000_000L)
        assertNull(shadowOf(activity).nextStartedActivity)

        // About 3 g.
        accelerate(28f, 3_000_000_000L)
        assertEquals(FeedbackActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // A second peak within the same second counts as the same shake.
        accelerate(28f, 3_500_000_000L)
        // The second peak comes 0.5 s after the first, so nothing new is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
