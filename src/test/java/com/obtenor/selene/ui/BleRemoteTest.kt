/*
 * Robolectric tests that drive MainActivity against a StandInCamera reached over Bluetooth LE
 * through CameraBleFace, covering the scan, the remote and settings dialogs, USB pairing and link
 * faults. Setup gives the phone storage permissions, the BLE feature and Bluetooth switched on.
 * BLE permissions are held back until a test calls grantRemotePermissions. Dialogs are found
 * through ShadowDialog, and results that arrive asynchronously are polled with waitFor while the
 * main looper is idled by hand. Teardown reads main, so every test must call openMainScreen.
 * Teardown also waits for RyloDevice to disconnect and clears its blacklist, which are static
 * state shared across tests.
 */
package com.obtenor.selene.ui

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.api.RyloUsbManager
import com.obtenor.selene.R
import com.obtenor.selene.camera.Waiting
import com.obtenor.selene.model.auth.AuthHelper
import com.obtenor.selene.stubs.camera.CameraBleFace
import com.obtenor.selene.stubs.camera.StandInCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The camera over Bluetooth LE, from the main screen: scan, connect, remote, settings, faults. */
@RunWith(RobolectricTestRunner::class)
class BleRemoteTest {
    /**
     * Each test gets a fresh folder to use as the camera's card, so recordings from one test do
     * not carry into the next.
     */
    @get:Rule
    val temporary = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var camera: StandInCamera
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun cameraAndPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        camera = StandInCamera(temporary.newFolder("card"), "SC0042")
        // Bluetooth starts switched on in every test, so the pairing test switches it off again
        // first.
        CameraBleFace.switchPhoneBluetooth(app, true)
    }

    @After
    fun closeMainScreen() {
        // the user closes what is open before leaving the main screen
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
        // Idling runs the callbacks posted by the dismissals before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idle()
        main.pause().stop().destroy()
        // RyloDevice's connection and blacklist are static, so the next test must start
        // disconnected and without the entry that aGarbledFirstAnswerBlacklistsTheCamera adds.
        waitFor { !RyloDevice.isRyloDeviceConnected() }
        RyloUsbManager.clearBluetoothDeviceBlacklist()
    }

    private fun grantRemotePermissions() = shadowOf(app).grantPermissions(*BLE_PERMISSIONS)

    private fun openMainScreen() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Lists the scans started on the shadow LE scanner and not yet stopped: one while the app
     * searches, none once it is connected.
     */
    private fun activeScans() = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner).activeScans

    /**
     * Every wait in this class passes the same 10_000 limit to Waiting.waitFor.
     */
    private fun waitFor(condition: () -> Boolean) = Waiting.waitFor(condition, 10_000)

    /**
     * Connection counts as done once RyloDevice reports a BLE device. The idle afterwards lets UI
     * updates posted on connection run before the test reads any views.
     */
    private fun connectOverBle(): CameraBleFace {
        val face = CameraBleFace.comeIntoRange(app, camera)
        waitFor { RyloDevice.getCurrentDeviceType() == RyloAccessory.AccessoryType.BLE }
        shadowOf(Looper.getMainLooper()).idle()
        return face
    }

    private fun openSettings(): Dialog {
        main.get().findViewById<View>(R.id.open_camera_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Returns whatever dialog was shown last, so it relies on the click having opened the
        // settings dialog.
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Returns the last dialog still showing whose TextView with this id passes test. A dialog
     * without that view yields null from findViewById and is skipped, and null comes back when no
     * dialog matches.
     */
    private fun showing(id: Int, test: (TextView) -> Boolean): Dialog? = ShadowDialog.getShownDialogs()
            .lastOrNull { dialog -> dialog.isShowing && dialog.findViewById<TextView>(id)?.let(test) == true }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun remoteShowsTheCameraDisplayAndItsShutterStartsRecording() {
        grantRemotePermissions()
        openMainScreen()
        // With BLE permissions granted, opening the screen starts exactly one scan.
        assertEquals(1, activeScans().size)

        // moveTo(0.5) puts the camera half a metre away, which the strong-signal check below
        // depends on.
        connectOverBle().moveTo(0.5)
        // connected over BLE: the scan stops
        assertTrue(activeScans().isEmpty())

        openSettings().findViewById<View>(R.id.rylo_remote).performClick()
        val remote = ShadowDialog.getLatestDialog()
        val shown = camera.deviceInfo().currentDisplayString
        // The remote's display is compared with the camera's own string, and the shutter is only
        // pressed once it is enabled.
        waitFor { remote.text(R.id.rylo_remote_display) == shown && remote.findViewById<View>(R.id.shutter_button).isEnabled }
        assertTrue(shown.endsWith("LEFT"))
        assertEquals(app.getString(R.string.start_recording), remote.text(R.id.shutter_button))

        // RSSI is read every 3 s: half a metre away is strong
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { remote.text(R.id.connection_status_text) == app.getString(R.string.ble_connection_strong) }

        remote.findViewById<View>(R.id.shutter_button).performClick()
        waitFor { remote.text(R.id.shutter_button) == app.getString(R.string.stop_recording) }
        assertTrue(camera.isRecording)
        waitFor { remote.text(R.id.rylo_remote_display).startsWith("REC") }
    }

    @Test
    fun settingsOverBleChangeTheCamera() {
        grantRemotePermissions()
        openMainScreen()
        connectOverBle()
        // The buzzer starts on, so a click on the sounds toggle is expected to turn it off.
        assertTrue(camera.deviceInfo().buzzerEnabled)

        val settings = openSettings()
        // Settings count as loaded once the charge label contains the camera's battery level as a
        // number.
        waitFor { settings.text(R.id.charge_label).contains("${camera.deviceInfo().batteryLevel}") }
        settings.findViewById<View>(R.id.sounds_selector).performClick()
        waitFor { !camera.deviceInfo().buzzerEnabled }
    }

    @Test
    fun pairingOverUsbOffersTheRemoteWhichAsksForPermissionsAndFollowsTheBluetoothSwitch() {
        // With Bluetooth off and no BLE permissions granted, the enable dialog must report both as
        // needed.
        CameraBleFace.switchPhoneBluetooth(app, false)
        openMainScreen()
        camera.plugIn(app)
        waitFor { showing(R.id.right_button) { it.text.toString() == app.getString(R.string.yes_pair) } != null }
        // The dialog is looked up again after the wait so its yes button can be pressed.
        showing(R.id.right_button) { it.text.toString() == app.getString(R.string.yes_pair) }!!.findViewById<View>(R.id.right_button).performClick()
        // The test { true } matches any showing dialog that has a permission_status view.
        waitFor { showing(R.id.permission_status) { true } != null }
        val enable = showing(R.id.permission_status) { true }!!
        assertTrue(camera.isPaired(AuthHelper(app).bluetoothUUID))
        assertEquals(app.getString(R.string.needed), enable.text(R.id.bluetooth_status))
        assertEquals(app.getString(R.string.needed), enable.text(R.id.permission_status))

        enable.findViewById<View>(R.id.right_button).performClick()
        // The shadow records the permission request but never answers it. The result is therefore
        // delivered by hand, with every requested permission granted and the app's grants set to
        // match.
        val request = shadowOf(main.get()).lastRequestedPermission
        assertEquals(RequestCodes.RYLO_OPTIONAL_PERMISSIONS_REQUEST, request.requestCode)
        grantRemotePermissions()
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // This is checked without waiting, so the status must already be updated when
        // onRequestPermissionsResult returns.
        assertEquals(app.getString(R.string.enabled), enable.text(R.id.permission_status))

        // unplugged and in BLE range: turning Bluetooth on starts the scan that finds it
        camera.detach()
        waitFor { !RyloDevice.isRyloDeviceConnected() }
        CameraBleFace.comeIntoRange(app, camera)
        CameraBleFace.switchPhoneBluetooth(app, true)
        waitFor { enable.text(R.id.bluetooth_status) == app.getString(R.string.enabled) }
        waitFor { RyloDevice.getCurrentDeviceType() == RyloAccessory.AccessoryType.BLE }
    }

    @Test
    fun aGarbledFirstAnswerBlacklistsTheCamera() {
        grantRemotePermissions()
        openMainScreen()
        // connectOverBle is not used here because the connection is expected to fail; the next
        // frame is garbled right after the camera comes into range.
        val face = CameraBleFace.comeIntoRange(app, camera)
        face.garbleNextFrame()
        waitFor { RyloDevice.isBluetoothDeviceInBlacklist(face.device()) }
        assertFalse(RyloDevice.isRyloDeviceConnected())

        // a blacklisted camera is not connected again by the next scan
        main.pause().stop().start().resume()
        // After the screen has been stopped and started again, the real sleep lets background work
        // run before the looper is idled. Any reconnection would then show up before the
        // assertion.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(RyloDevice.isRyloDeviceConnected())
    }

    @Test
    fun aMissingReplyResetsTheLink() {
        grantRemotePermissions()
        openMainScreen()
        val face = connectOverBle()
        openSettings().findViewById<View>(R.id.rylo_remote).performClick()
        val remote = ShadowDialog.getLatestDialog()
        waitFor { remote.findViewById<View>(R.id.shutter_button).isEnabled }

        // With the camera silent, the shutter command goes unanswered. The real sleep and one
        // second of looper time let both background and main-thread work move on.
        face.stopAnswering()
        remote.findViewById<View>(R.id.shutter_button).performClick()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { !RyloDevice.isRyloDeviceConnected() }
        waitFor { remote.text(R.id.connection_status_text) == app.getString(R.string.ble_connection_lost) }
        // Recording is checked on the camera itself: the unanswered shutter command left it
        // stopped.
        assertFalse(camera.isRecording)
    }

    companion object {
        /**
         * Coarse location plus the BLUETOOTH and BLUETOOTH_ADMIN permissions, all granted at once
         * through grantRemotePermissions.
         */
        private val BLE_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
    }
}
