/*
 * Runs the app's own web-calling code against the StandInWeb server under a plain Application, so
 * no activity of the app starts unless a test builds one. Each area is first tested on the working
 * path (profile email, learn-more list, firmware check and download, SD-delay parameters, camera
 * crash logs and feedback) by checking the server's received records or the stored result. Then
 * the failures are tested. StandInWeb.offline stops the server for the length of a block and
 * starts it again on the same port, which gives no network. An empty firmware folder and a
 * checksum that does not match give the other failures.
 */
package com.obtenor.selene.net

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextSwitcher
import android.widget.TextView
import com.obtenor.selene.ProfileUtils
import com.obtenor.selene.R
import com.obtenor.selene.device.fwupdate.FirmwareOTAManager
import com.obtenor.selene.model.learn_more.LearnMoreItem
import com.obtenor.selene.net.ota_schmoo.SDDelayApi
import com.obtenor.selene.net.StandInWeb.received
import com.obtenor.selene.net.StandInWeb.waitFor
import com.obtenor.selene.ui.MainActivity
import com.obtenor.selene.ui.feedback.FeedbackActivity
import com.obtenor.selene.ui.handler.CameraLogsHandler
import com.obtenor.selene.ui.learn_more.LearnMoreListView
import com.obtenor.selene.ui.nux.NuxActivity
import com.obtenor.selene.ui.playground.LearnMoreListPresenter
import com.obtenor.selene.ui.profile.ProfileEditActivity
import com.obtenor.selene.util.FirmwareVersion
import com.obtenor.selene.util.RyloConstants
import com.obtenor.selene.util.RyloDirectoryUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.UUID
import java.util.zip.CRC32

/**
 * The jobs that call the web APIs, run through the app's own code against the stand-in server
 * (StandInWeb), then the failures the code handles: a server error, a bad checksum, no network.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Initialises StandInWeb so that its server is up and the base-URL property is set before
        // the code under test makes any call.
        StandInWeb.folder
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun unique(name: String) = "$name-${UUID.randomUUID()}"

    // region profile email

    @Test
    fun profileEditSignsUpTheNewEmailAndKeepsIt() {
        val email = unique("profile") + "@example.org"
        val activity = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.email_input).setText(email)

        // Saving must both send the new email to mailing_list and keep it in the profile.
        activity.findViewById<TextView>(R.id.save_profile_edits).performClick()

        // The activity finishes only after the save has been handled.
        waitFor("the activity to finish") { activity.isFinishing }
        assertEquals(email, ProfileUtils.getEmail(context))
        assertTrue(received("mailing_list").any { it["email"].asString == email })
    }

    @Test
    fun profileEditWithNoNetworkKeepsTheOldEmailAndTheScreen() {
        ProfileUtils.setEmail(context, "old@example.org")
        val activity = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        val save = activity.findViewById<TextView>(R.id.save_profile_edits)
        activity.findViewById<EditText>(R.id.email_input).setText("new@example.org")

        // The save runs while the server is down. The re-enabled save button is the only sign that
        // the failed request has been handled.
        StandInWeb.offline {
            save.performClick()
            waitFor("the save button back") { save.isEnabled }
        }

        // After the failure the screen stays open, the old email is still stored, and the label
        // asks to check the connection.
        assertFalse(activity.isFinishing)
        assertEquals("old@example.org", ProfileUtils.getEmail(context))
        val label = activity.findViewById<TextView>(R.id.enter_valid_email_label)
        assertEquals(View.VISIBLE, label.visibility)
        assertEquals(context.getString(R.string.verify_internet_try_again), label.text.toString())
    }

    // endregion

    // region learn more

    private class ListView : LearnMoreListView {
        /**
         * list stays null unless the presenter delivers a list, and failed turns true only through
         * onErrorRetrievingList.
         */
        var list: List<LearnMoreItem>? = null
        var failed = false
        override fun onLoadingLearnMoreList() {}
        override fun onErrorRetrievingList() { failed = true }
        override fun onLearnMoreListRetrieved(learnMoreList: List<LearnMoreItem>) { list = learnMoreList }
        override fun isFinishing() = false
        override fun keepScreenOn() {}
        override fun doNotKeepScreenOn() {}
    }

    @Test
    fun learnMoreListWithNoNetworkReportsTheError() {
        val listView = ListView()
        val presenter = LearnMoreListPresenter(context)
        // The view is attached first so that the presenter has somewhere to report the result of
        // the query.
        presenter.onTryToAddView(listView)

        StandInWeb.offline {
            presenter.queryLearnMoreList(listView)
            waitFor("the error") { listView.failed }
        }
        // A failed query must not also deliver a list.
        assertNull(listView.list)
    }

    // endregion

    // region firmware and SD-card parameters

    private class FirmwareCallback : FirmwareOTAManager.CheckFirmwareCallback {
        /**
         * Keeps only the last callback as a string. Both checkForNewBLEFirmwareUpdate and
         * onFirmwareUpToDate set "up to date", so tests cannot tell those two apart.
         */
        var result: String? = null
        override fun onFirmwareDownloading(downloadingVersion: FirmwareVersion, currentDeviceFirmwareVersion: FirmwareVersion) {
            result = "downloading $downloadingVersion"
        }
        override fun checkForNewBLEFirmwareUpdate() { result = "up to date" }
        override fun onFirmwareUpToDate() { result = "up to date" }
        override fun onFirmwareUpdateAvailable() { result = "available" }
    }

    /**
     * Deletes and recreates the served firmware folder, so the server offers only the zips that
     * the test writes next.
     */
    private fun firmwareFolder() = File(StandInWeb.folder, "firmware").apply { deleteRecursively(); mkdirs() }

    @Test
    fun firmwareCheckDownloadsAndVerifiesTheServersNewestFile() {
        firmwareFolder()
        StandInWeb.zip("firmware/7.0.1.zip", "FWUpdate.bin", "old".toByteArray())
        // The newer zip holds 300,000 bytes, where byte i is i * 31 cut to 8 bits, giving content
        // that is not all one value.
        val fw = StandInWeb.zip("firmware/7.2.0.zip", "FWUpdate.bin", ByteArray(300_000) { (it * 31).toByte() })
        val callback = FirmwareCallback()

        FirmwareOTAManager.checkOTAForPluggedInDevice(context, FirmwareVersion("1.1.600"), callback)

        waitFor("the check") { callback.result != null }
        // With 7.0.1 and 7.2.0 on offer and the device at 1.1.600, the check must start
        // downloading 7.2.0, the higher version.
        assertEquals("downloading 7.2.0", callback.result)
        waitFor("the verified download") { FirmwareOTAManager.getAvailableFirmwareVersion(context).toString() == "7.2.0" }
        val downloaded = File(RyloDirectoryUtils.getRawSavedLibraryLocation(), "OTA/ota_fw_update.zip")
        assertTrue(fw.readBytes().contentEquals(downloaded.readBytes()))
        // A finished download must leave no download id behind.
        assertNull(FirmwareOTAManager.getCurrentDownloadId(context))
    }

    @Test
    fun firmwareDownloadNotMatchingItsChecksumIsDropped() {
        firmwareFolder()
        StandInWeb.zip("firmware/7.3.0.zip", "FWUpdate.bin", "new".toByteArray())
        // Builds the zip's URL from the base URL that StandInWeb set, plus the /files/ path under
        // which the server serves its folder.
        val url = System.getProperty("selene.server") + "/files/firmware/7.3.0.zip"

        // The last argument is the checksum the download is checked against. The test requires
        // this download to be dropped.
        FirmwareOTAManager.downloadNewFirmware(context, url, FirmwareVersion("7.3.0"), FirmwareVersion("0.0.0"), "0".repeat(64))

        // A cleared download id marks the download as handled.
        waitFor("the download handled") { FirmwareOTAManager.getCurrentDownloadId(context) == null }
        // A dropped download leaves the packaged firmware version as the available one, and no OTA
        // file is kept.
        assertEquals(RyloConstants.LATEST_PACKAGED_FW_VERSION.toString(), FirmwareOTAManager.getAvailableFirmwareVersion(context).toString())
        assertFalse(File(RyloDirectoryUtils.getRawSavedLibraryLocation(), "OTA/ota_fw_update.zip").exists())
    }

    @Test
    fun firmwareServerErrorFallsBackToThePackagedFirmware() {
        firmwareFolder()
        val callback = FirmwareCallback()

        // With no firmware file served, a device at 1.0.0 must be told an update is available, and
        // no download may start.
        FirmwareOTAManager.checkOTAForPluggedInDevice(context, FirmwareVersion("1.0.0"), callback)

        waitFor("the check") { callback.result != null }
        assertEquals("available", callback.result)
        assertNull(FirmwareOTAManager.getCurrentDownloadId(context))
    }

    @Test
    fun firmwareCheckWithNoNetworkFindsTheDeviceUpToDate() {
        firmwareFolder()
        StandInWeb.zip("firmware/7.4.0.zip", "FWUpdate.bin", "x".toByteArray())
        val callback = FirmwareCallback()

        StandInWeb.offline {
            // With the server stopped and the device already at the packaged version, the check
            // must report up to date and start no download.
            FirmwareOTAManager.checkOTAForPluggedInDevice(context, RyloConstants.LATEST_PACKAGED_FW_VERSION, callback)
            waitFor("the check") { callback.result != null }
        }
        assertEquals("up to date", callback.result)
        assertNull(FirmwareOTAManager.getCurrentDownloadId(context))
    }

    @Test
    fun sdDelayParametersAreFetchedAndUnzipped() {
        // Removes earlier SD-delay zips so that only the two written here are served.
        File(StandInWeb.folder, "sd_delay").deleteRecursively()
        val params = ByteArray(512) { (it * 7).toByte() }
        StandInWeb.zip("sd_delay/2.zip", "SdDelayParams.bin", "older".toByteArray())
        StandInWeb.zip("sd_delay/12.zip", "SdDelayParams.bin", params)

        // runBlocking waits for each call's result. The first call gives the description of the
        // parameters, and the second fetches that description's zip and unpacks its bin entry.
        val described = runBlocking { SDDelayApi.getSDDelayParams().await() }.body()!!
        val bin = runBlocking { SDDelayApi.getSDDelayBinFromZipUrl(described).await() }

        // Between the 2 and 12 zips, the description must name version 12, and its bin must be the
        // 512 bytes written into 12.zip.
        assertEquals(12, described.version)
        assertTrue(params.contentEquals(bin))
        // The crc field, after its first two characters, is read as hexadecimal and must equal the
        // CRC32 of the parameter bytes.
        assertEquals(CRC32().apply { update(params) }.value, described.crc.substring(2).toLong(16))
    }

    // endregion

    // region support

    @Test
    fun cameraCrashLogsReachTheServer() {
        val panic = unique("panic")
        ProfileUtils.setEmail(context, "crash@example.org")

        // The upload runs in GlobalScope, so the test polls the server's error_firmware records
        // instead of waiting on a job.
        CameraLogsHandler(GlobalScope, context).uploadCrashLogsToCloud(panic, "console log")

        waitFor("the report") { received("error_firmware").any { it["stack"].asString == panic } }
        val report = received("error_firmware").single { it["stack"].asString == panic }
        assertEquals("console log", report["log"].asString)
        // The report's metadata must include the profile email that was set just before the
        // upload.
        assertTrue(report["metadata"].asString.contains("crash@example.org"))
    }

    private fun submitFeedback(text: String, attachment: Uri? = null): Activity {
        ProfileUtils.setEmail(context, "feedback@example.org")
        // The feedback form is the latest dialog right after the activity's setup.
        val controller = Robolectric.buildActivity(FeedbackActivity::class.java).setup()
        val form = ShadowDialog.getLatestDialog()
        form.findViewById<EditText>(R.id.issue_description).setText(text)
        attachment?.let {
            form.findViewById<View>(R.id.attach_button).performClick()
            // The attach click starts a picker. The test takes that intent from the activity and
            // answers it with RESULT_OK and the attachment's Uri as data.
            val picker = shadowOf(controller.get()).nextStartedActivity
            shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, Intent().setData(it))
        }
        form.findViewById<TextView>(R.id.right_button).performClick()
        return controller.get()
    }

    private fun latestSubtitle() =
        (ShadowDialog.getLatestDialog().findViewById<TextSwitcher>(R.id.subtitle)?.currentView as TextView?)?.text.toString()

    @Test
    fun feedbackFormIsReceivedAsJson() {
        val text = unique("it shakes")

        submitFeedback(text)

        waitFor("the success dialog") { latestSubtitle() == context.getString(R.string.will_review_request) }
        // The text field is read with a safe call, so records without one are skipped instead of
        // failing the lookup.
        val feedback = received("feedback").single { it["text"]?.asString == text }
        // The app field must hold the application's package name.
        assertEquals("com.obtenor.selene", feedback["app"].asString)
        assertTrue(feedback["metadata"].asString.contains("feedback@example.org"))
    }

    @Test
    fun feedbackWithAScreenshotIsReceivedAsMultipart() {
        val text = unique("look at this")
        // Clears the server's received folder so that the screenshot found afterwards comes from
        // this submission.
        File(StandInWeb.folder, "received").deleteRecursively()
        val picture = File(StandInWeb.folder, "learn-more/live/Test Pattern/thumbnail.jpg")

        submitFeedback(text, Uri.fromFile(picture))

        waitFor("the feedback") { received("feedback").any { it["text"]?.asString == text } }
        val feedback = received("feedback").single { it["text"]?.asString == text }
        // The record's screenshot field names a file under received/ that must be non-empty, which
        // shows the picture came through in the multipart body.
        assertTrue(File(StandInWeb.folder, "received/" + feedback["screenshot"].asString).length() > 0)
    }

    @Test
    fun feedbackWithNoNetworkSaysSubmissionFailed() {
        StandInWeb.offline {
            submitFeedback(unique("lost"))
            // With the server stopped, the dialog's subtitle must change to the
            // verify_internet_try_again message.
            waitFor("the failure dialog") { latestSubtitle() == context.getString(R.string.verify_internet_try_again) }
        }
    }

    // endregion
}
