package com.obtenor.selene.net

import android.Manifest
import android.webkit.WebView
import com.obtenor.selene.ProfileUtils
import com.obtenor.selene.net.StandInWeb.received
import com.obtenor.selene.net.StandInWeb.waitFor
import com.obtenor.selene.ui.MainActivity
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
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/**
 * The web jobs of the main screen, which runs in the app's own Application: the news pop-up (J18)
 * and the camera serial sync (J35).
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenWebJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandInWeb.folder
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun unique(name: String) = "$name-${UUID.randomUUID()}"

    @Test
    fun mainActivitySyncsANewCameraSerialOnce() {
        val email = unique("main") + "@example.org"
        ProfileUtils.setEmail(context, email)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.storeLastKnownDeviceInfo("1.1.600", "SN-MAIN")

        waitFor("the serial synced") { ProfileUtils.hasSyncedSerial(context) }
        assertEquals("SN-MAIN", received("device_info").single { it["email"].asString == email }["serial"].asString)
    }

    @Test
    fun serialSyncRefusedByTheServerStaysUnsynced() {
        ProfileUtils.setEmail(context, "")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.storeLastKnownDeviceInfo("1.1.600", "SN-NO-EMAIL")
        StandInWeb.idle(500)

        assertFalse(ProfileUtils.hasSyncedSerial(context))
        assertTrue(received("device_info").none { it["serial"].asString == "SN-NO-EMAIL" })
    }

    @Test
    fun newsPopUpShowsTheServersFirstItem() {
        val page = unique("news")
        StandInWeb.file("news/$page.html", "<html><body>$page</body></html>".toByteArray())
        StandInWeb.file("news.json", """[{"uuid": "$page", "url": "news/$page.html"}]""".toByteArray())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

        waitFor("the news") { ProfileUtils.hasReceivedNews(context, page) }
        val webView = newsWebView(controller.get())
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/files/news/$page.html"))
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun newsServerErrorShowsNoPopUp() {
        StandInWeb.file("news.json", "not json".toByteArray())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StandInWeb.idle(500)

        assertNull(newsWebView(controller.get()))
    }

    private fun newsWebView(main: MainActivity): WebView? =
        MainActivity::class.java.getDeclaredField("newsWebview").apply { isAccessible = true }.get(main) as WebView?
}
