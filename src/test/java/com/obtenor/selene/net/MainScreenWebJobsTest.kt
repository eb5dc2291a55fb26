package com.obtenor.selene.net

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.obtenor.selene.ProfileUtils
import com.obtenor.selene.R
import com.obtenor.selene.net.StandInWeb.received
import com.obtenor.selene.net.StandInWeb.waitFor
import com.obtenor.selene.nux.NuxUtils
import com.obtenor.selene.ui.MainActivity
import com.obtenor.selene.ui.nux.NuxActivity
import com.obtenor.selene.ui.nux.account.NuxAccountFragment
import com.obtenor.selene.ui.permission.PermissionActivity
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
import java.time.Duration
import java.util.UUID

/**
 * The web jobs of screens that run in the app's own Application: the onboarding email card (J06),
 * the main screen's news pop-up (J18) and camera serial sync (J35).
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenWebJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val launched = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        StandInWeb.folder
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        launched.forEach { it.pause().stop().destroy() }
    }

    private fun <T : Activity> launch(activity: Class<T>) = Robolectric.buildActivity(activity).setup().also { launched.add(it) }

    private fun unique(name: String) = "$name-${UUID.randomUUID()}"

    @Test
    fun nuxEmailCardSignsUpTheEmailAndFinishesOnboarding() {
        val email = unique("nux") + "@example.org"
        val nux = launch(NuxActivity::class.java).get()
        repeat(5) {
            nux.advanceToNextScreen()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        }
        val top = nux.supportFragmentManager.fragments.single { it.isVisible }
        assertTrue(top is NuxAccountFragment)
        val card = top.view!!

        card.findViewById<EditText>(R.id.email_input).setText(email)
        card.findViewById<TextView>(R.id.footer_string).performClick()

        waitFor("the sign-up") { received("mailing_list").any { it["email"].asString == email } }
        assertEquals(email, ProfileUtils.getEmail(context))
        assertTrue(NuxUtils.hasCompletedNux(context))
        assertEquals(PermissionActivity::class.java.name, shadowOf(nux).nextStartedActivity.component!!.className)
    }

    @Test
    fun mainActivitySyncsANewCameraSerialOnce() {
        val email = unique("main") + "@example.org"
        ProfileUtils.setEmail(context, email)
        val main = launch(MainActivity::class.java).get()

        main.storeLastKnownDeviceInfo("1.1.600", "SN-MAIN")

        waitFor("the serial synced") { ProfileUtils.hasSyncedSerial(context) }
        assertEquals("SN-MAIN", received("device_info").single { it["email"].asString == email }["serial"].asString)
    }

    @Test
    fun serialSyncRefusedByTheServerStaysUnsynced() {
        ProfileUtils.setEmail(context, "")
        val main = launch(MainActivity::class.java).get()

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
        val controller = launch(MainActivity::class.java)

        waitFor("the news") { ProfileUtils.hasReceivedNews(context, page) }
        val webView = newsWebView(controller.get())
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/files/news/$page.html"))
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun newsServerErrorShowsNoPopUp() {
        StandInWeb.file("news.json", "not json".toByteArray())
        val controller = launch(MainActivity::class.java)
        StandInWeb.idle(500)

        assertNull(newsWebView(controller.get()))
    }

    private fun newsWebView(main: MainActivity): WebView? =
        MainActivity::class.java.getDeclaredField("newsWebview").apply { isAccessible = true }.get(main) as WebView?
}
