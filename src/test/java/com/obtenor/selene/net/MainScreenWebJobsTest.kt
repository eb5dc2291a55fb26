/*
 * Launches the app's real screens in Robolectric and drives their views against the StandInWeb
 * server, then checks what the server got through received(endpoint) or what the app stored
 * through ProfileUtils, NuxUtils and FirmwareOTAManager. Each launched activity controller goes
 * into launched, and tearDown takes it through pause, stop and destroy. Server answers arrive on
 * other threads, so a test either polls a condition with waitFor, which idles the main looper
 * between checks, or runs the looper for a fixed time with StandInWeb.idle. Names made by unique
 * let a test pick its own records out of received.
 */
package com.obtenor.selene.net

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.selene.ProfileUtils
import com.obtenor.selene.R
import com.obtenor.selene.device.fwupdate.FirmwareOTAManager
import com.obtenor.selene.engine.CameraClips
import com.obtenor.selene.net.StandInWeb.received
import com.obtenor.selene.net.StandInWeb.waitFor
import com.obtenor.selene.nux.NuxUtils
import com.obtenor.selene.stubs.camera.StandInCamera
import com.obtenor.selene.ui.MainActivity
import com.obtenor.selene.ui.editor.BaseEditorActivity
import com.obtenor.selene.ui.editor.photo.PhotoEditorActivity
import com.obtenor.selene.ui.editor.video.VideoEditorActivity
import com.obtenor.selene.ui.nux.NuxActivity
import com.obtenor.selene.ui.nux.account.NuxAccountFragment
import com.obtenor.selene.ui.permission.PermissionActivity
import com.obtenor.selene.util.RyloDirectoryUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.UUID

/**
 * The web jobs of screens that run in the app's own Application: the onboarding email card, the
 * main screen's news pop-up, learn more, camera serial sync and firmware check.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenWebJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds every controller made by launch so that tearDown can end each activity, and none stays
     * alive into later tests.
     */
    private val launched = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        // Reading folder initialises the StandInWeb object. That starts its server and sets the
        // selene.server property before any activity of this test is built.
        StandInWeb.folder
        // Grants both storage permissions on the shadow application, so the app's permission
        // checks pass when the code reads or writes files.
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        // Walks each activity back through the usual lifecycle order, from pause to destroy.
        launched.forEach { it.pause().stop().destroy() }
    }

    /**
     * setup takes the activity through create, start and resume until it is visible, and the
     * controller is recorded for tearDown.
     */
    private fun <T : Activity> launch(activity: Class<T>) = Robolectric.buildActivity(activity).setup().also { launched.add(it) }

    /**
     * Gives, for example, "nux-" followed by a random UUID, which no other test or earlier run can
     * produce.
     */
    private fun unique(name: String) = "$name-${UUID.randomUUID()}"

    @Test
    fun nuxEmailCardSignsUpTheEmailAndFinishesOnboarding() {
        val email = unique("nux") + "@example.org"
        val nux = launch(NuxActivity::class.java).get()
        // Five advances, with five seconds of looper time after each, bring the onboarding flow to
        // its account screen, as the next two lines check.
        repeat(5) {
            nux.advanceToNextScreen()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        }
        // single fails the test unless exactly one fragment is visible at that moment.
        val top = nux.supportFragmentManager.fragments.single { it.isVisible }
        assertTrue(top is NuxAccountFragment)
        val card = top.view!!

        card.findViewById<EditText>(R.id.email_input).setText(email)
        // Clicking the footer text submits the email typed just before.
        card.findViewById<TextView>(R.id.footer_string).performClick()

        // Passes once the mailing_list endpoint holds a record whose email field equals this run's
        // address.
        waitFor("the sign-up") { received("mailing_list").any { it["email"].asString == email } }
        assertEquals(email, ProfileUtils.getEmail(context))
        assertTrue(NuxUtils.hasCompletedNux(context))
        // Finishing onboarding must start PermissionActivity next, read from the activity's
        // started-intent queue.
        assertEquals(PermissionActivity::class.java.name, shadowOf(nux).nextStartedActivity.component!!.className)
    }

    @Test
    fun mainActivitySyncsANewCameraSerialOnce() {
        val email = unique("main") + "@example.org"
        ProfileUtils.setEmail(context, email)
        val main = launch(MainActivity::class.java).get()

        // Storing a firmware version and a serial for the current email should start the
        // device_info upload.
        main.storeLastKnownDeviceInfo("1.1.600", "SN-MAIN")

        waitFor("the serial synced") { ProfileUtils.hasSyncedSerial(context) }
        // single requires exactly one device_info record for this email, so a second upload of the
        // same serial would fail the test.
        assertEquals("SN-MAIN", received("device_info").single { it["email"].asString == email }["serial"].asString)
    }

    @Test
    fun serialSyncRefusedByTheServerStaysUnsynced() {
        // This test's serial must go unsynced, with the profile email left empty.
        ProfileUtils.setEmail(context, "")
        val main = launch(MainActivity::class.java).get()

        main.storeLastKnownDeviceInfo("1.1.600", "SN-NO-EMAIL")
        // A refusal leaves nothing to wait for, so the looper runs for a fixed 500 ms instead.
        StandInWeb.idle(500)

        assertFalse(ProfileUtils.hasSyncedSerial(context))
        // No device_info record may carry this test's serial.
        assertTrue(received("device_info").none { it["serial"].asString == "SN-NO-EMAIL" })
    }

    @Test
    fun newsPopUpShowsTheServersFirstItem() {
        val page = unique("news")
        // Writes a news page named after the unique id, then a news.json whose only item points to
        // it, so the first item is this page.
        StandInWeb.file("news/$page.html", "<html><body>$page</body></html>".toByteArray())
        StandInWeb.file("news.json", """[{"uuid": "$page", "url": "news/$page.html"}]""".toByteArray())
        val controller = launch(MainActivity::class.java)

        // hasReceivedNews turns true once the app has taken in the item with this uuid.
        waitFor("the news") { ProfileUtils.hasReceivedNews(context, page) }
        val webView = newsWebView(controller.get())!!
        // The pop-up counts as shown only when the latest dialog is showing and its window's decor
        // view is the root of the news web view.
        waitFor("the pop-up") { ShadowDialog.getLatestDialog()?.let { it.isShowing && webView.rootView === it.window!!.decorView } == true }
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/files/news/$page.html"))
    }

    @Test
    fun newsServerErrorShowsNoPopUp() {
        // Content that cannot be parsed as JSON must leave MainActivity with no news web view.
        StandInWeb.file("news.json", "not json".toByteArray())
        val controller = launch(MainActivity::class.java)
        StandInWeb.idle(500)

        assertNull(newsWebView(controller.get()))
    }

    @Test
    fun learnMoreFromSettingsDownloadsAPhotoAndAClipIntoTheEditors() {
        // Records a clip into the served learn-more folder under a random UUID, next to the photo
        // that the sample folder already holds.
        val clip = CameraClips.record(File(StandInWeb.folder, "learn-more/live/Camera Clip").apply { mkdirs() }, UUID.randomUUID())
        val photo = File(StandInWeb.folder, "learn-more/live/Test Pattern/5b0c8e6e-2f4a-4d0b-9c51-7a3e2d1f0c42.jpg")
        val main = launch(MainActivity::class.java).get()
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        // a phone on mobile data with room to spare
        context.getSystemService(WifiManager::class.java).isWifiEnabled = false
        // Registers 1 shl 20 = 1,048,576 blocks as the total, free and available counts for
        // external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, 1 shl 20, 1 shl 20)
        // Goes through the photo and then the clip, each paired with the editor class that must
        // open it.
        for ((demo, editor) in listOf(photo to PhotoEditorActivity::class.java, clip to VideoEditorActivity::class.java)) {
            main.findViewById<View>(R.id.open_settings_button).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.playground_tap_target).performClick()
            val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_view)
            // Each check also advances the looper clock by 50 ms, because the list fills in only
            // after time passes.
            waitFor("the list") {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                list.childCount > 0
            }
            (0 until list.childCount).map { list.getChildAt(it) }
                .single { it.findViewById<TextView>(R.id.title).text == demo.parentFile.name }.performClick()
            val download = ShadowDialog.getLatestDialog().findViewById<View>(R.id.download_video)

            // declined over mobile data, then accepted
            val enqueued = downloads.requestCount
            download.performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.left_button).performClick()
            // Declining must not add a request to the DownloadManager.
            assertEquals(enqueued, downloads.requestCount)
            download.performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.right_button).performClick()

            waitFor("the editor") { shadowOf(main).peekNextStartedActivity() != null }
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(editor.name, intent.component!!.className)
            val uuid = intent.getStringExtra(BaseEditorActivity.MEDIA_UUID_EXTRA)!!
            // The library file is named by the editor's media UUID plus the demo's extension in
            // upper case, so photo.jpg is kept as <uuid>.JPG. Its bytes must equal the served
            // demo's.
            val kept = File(RyloDirectoryUtils.getRawSavedLibraryLocation(), "$uuid.${demo.extension.uppercase()}")
            assertTrue(demo.readBytes().contentEquals(kept.readBytes()))
        }
    }

    @Test
    fun cameraDialogChecksDownloadsVerifiesAndInstallsTheServersFirmware() {
        val sample = File("stubs/host/web/firmware/1.2.0.zip")
        // Empties the served firmware folder so that 1.2.0 is the only version on offer.
        File(StandInWeb.folder, "firmware").apply { deleteRecursively(); mkdirs() }
        sample.copyTo(File(StandInWeb.folder, "firmware/1.2.0.zip"))
        // screens of earlier test classes that were never destroyed still listen for the camera
        (RyloDevice::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        val main = launch(MainActivity::class.java).get()
        // Attaches the StandInCamera with a fresh temporary folder as its card.
        val camera = StandInCamera.attach(context, Files.createTempDirectory("card").toFile())
        try {
            waitFor("the camera") { RyloDevice.isConnected() }
            // Opening the camera dialog starts the firmware check, which then downloads and
            // verifies the served 1.2.0 zip.
            main.findViewById<View>(R.id.open_camera_button).performClick()

            waitFor("the verified download") { FirmwareOTAManager.getAvailableFirmwareVersion(context).toString() == "1.2.0" }
            val downloaded = File(RyloDirectoryUtils.getRawSavedLibraryLocation(), "OTA/ota_fw_update.zip")
            // The downloaded OTA file must match the sample zip byte for byte.
            assertTrue(sample.readBytes().contentEquals(downloaded.readBytes()))
            // Looks through every shown dialog for the firmware status text that reads
            // start_update, and returns null while there is none.
            val update = { ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(R.id.fw_status_text) }
                .firstOrNull { it.text == context.getText(R.string.start_update) } }
            waitFor("the update offered") { update() != null }

            // The click goes to the row that contains the status text, not to the text itself.
            val row = update()!!.parent as View
            row.performClick()
            // the one-time 5.8K warning may come first; the update is then started again
            if (NuxUtils.hasSeen58UnsupportedPrompt(context)) row.performClick()
            // Passes only once the attached camera itself reports firmware 1.2.0.
            waitFor("the camera running 1.2.0") { camera.deviceInfo().fwVersion == "1.2.0" }
        } finally {
            // The camera is detached even when a step fails, and the test waits until RyloDevice
            // no longer reports a connection, so later tests start without one.
            camera.detach()
            waitFor("the camera gone") { !RyloDevice.isConnected() }
        }
    }

    /**
     * Reads MainActivity's private newsWebview field through reflection. It is null when no news
     * pop-up was built.
     */
    private fun newsWebView(main: MainActivity): WebView? =
        MainActivity::class.java.getDeclaredField("newsWebview").apply { isAccessible = true }.get(main) as WebView?
}
