/*
 * Robolectric tests of MainActivity's support paths: the help entry in the settings menu, the
 * answers to the rating prompt, the internal settings dialog behind a long press, and what a crash
 * does to the rating prompt. Each test opens the screen through openMain, which keeps the
 * controller so teardown can destroy it. Results are read from ShadowDialog's latest dialog, the
 * activity's next started intent, shared preferences and AppStoreReviewManager. The rating test
 * also reads Amplitude's queue of unsent events, which it reaches by reflection.
 */
package com.obtenor.selene.ui

import android.Manifest
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.obtenor.selene.R
import com.obtenor.selene.net.StandInWeb
import com.obtenor.selene.nux.NuxUtils
import com.obtenor.selene.ui.feedback.FeedbackActivity
import com.obtenor.selene.util.AppStoreReviewManager
import com.obtenor.selene.util.InternalBooleanSetting
import com.obtenor.selene.util.InternalSettings
import org.json.JSONObject
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivitySupportTest
{
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp()
    {
        // The library screen's web calls go to the stand-in server.
        StandInWeb.folder
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    // This stays null until openMain runs, so teardown does nothing for a test that never opened
    // the screen.
    private var main: ActivityController<MainActivity>? = null

    private fun openMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get()

    /** Its presenter would otherwise stay registered as a camera listener. */
    @After
    fun closeMainScreen()
    {
        main?.pause()?.stop()?.destroy()
    }

    // Robolectric removes the intent it returns, so each call sees the next start; the result is
    // null when nothing was started.
    private fun nextStarted(activity: MainActivity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun settingsMenuRequestHelpOpensTheFeedbackForm()
    {
        val main = openMain()

        main.findViewById<View>(R.id.open_settings_button).performClick()
        val settings = ShadowDialog.getLatestDialog()
        settings.findViewById<View>(R.id.request_help_tap_target).performClick()

        // The help entry closes the settings dialog as it opens the feedback form.
        assertFalse(settings.isShowing)
        assertEquals(FeedbackActivity::class.java.name, nextStarted(main))
    }

    /** Amplitude keeps the events it has not uploaded in its database; nothing is uploaded here. */
    private fun queuedEvents(type: String): Int
    {
        // DatabaseHelper and its methods are looked up by name and made accessible. The helper
        // itself comes from its static getDatabaseHelper with the application context.
        val helperClass = Class.forName("com.amplitude.api.DatabaseHelper")
        val helper = helperClass.getDeclaredMethod("getDatabaseHelper", android.content.Context::class.java)
                .apply { isAccessible = true }.invoke(null, app)
        // getEvents is called with -1L for both arguments, and each returned JSONObject counts
        // when its event_type equals type.
        val getEvents = helperClass.getDeclaredMethod("getEvents", Long::class.java, Long::class.java).apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (getEvents.invoke(helper, -1L, -1L) as List<JSONObject>).count { it.getString("event_type") == type }
    }

    @Test
    fun ratingPromptAnswersAskAgainThenOpenSupportOrTheStoreReview()
    {
        val main = openMain()
        // The rating prompt is shown in the screen's bottom toast, so every button is looked up
        // inside its container.
        val toast = main.bottomRyloToast.containerView
        // These counts are taken before any answer, so the final loop detects changes made by this
        // test.
        val before = listOf("rating_nag_shown", "feedback_from_rating_nag", "review_from_rating_nag").map { it to queuedEvents(it) }
        // Clicks a first answer and lets one second of looper time pass. It then checks the
        // follow-up question's title and accepts it with the right button.
        fun answer(button: Int, followUp: Int)
        {
            toast.findViewById<View>(button).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(main.getString(followUp), toast.findViewById<TextView>(R.id.message_title).text.toString())
            toast.findViewById<View>(R.id.message_right).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }

        main.showRatingPrompt()
        // Answering with the left button leads to the contact-support question, which opens the
        // feedback form.
        answer(R.id.message_left, R.string.want_to_contact_support)
        assertEquals(FeedbackActivity::class.java.name, nextStarted(main))
        main.showRatingPrompt()
        // Answering with the right button leads to the store question, which starts an intent
        // aimed at the store app's package.
        answer(R.id.message_right, R.string.play_store)
        assertEquals("com.android.vending", shadowOf(main).nextStartedActivity.`package`)

        // Having answered the prompt is recorded under this key in the named preferences.
        assertTrue(main.getSharedPreferences("RatingNotifierSharedPrefs", 0).contains("UserInteractedWithPrompt"))
        // The queue is polled in real time every 20 ms for up to 10 s. The loop ends only once
        // every type's count differs from its earlier value, for example a count recorded as 0
        // must leave 0. Otherwise it fails with "events not queued".
        val deadline = System.currentTimeMillis() + 10_000
        while (before.any { (type, count) -> queuedEvents(type) == count })
        {
            assertTrue("events not queued", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun longPressOnSettingsOpensInternalSettingsOnlyInADebugBuild()
    {
        val main = openMain()
        val settingsButton = main.findViewById<View>(R.id.open_settings_button)
        // This may be null when no dialog has been shown yet; assertSame then holds only if the
        // long press also shows none.
        val latest = ShadowDialog.getLatestDialog()

        // Without FLAG_DEBUGGABLE, the long press must not show a new dialog.
        settingsButton.performLongClick()
        assertSame(latest, ShadowDialog.getLatestDialog())

        main.applicationInfo.flags = main.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // Onboarding is marked complete first, so the reset below has a true value to clear.
        NuxUtils.setHasCompletedNux(main)
        settingsButton.performLongClick()
        val internal = ShadowDialog.getLatestDialog()
        assertNotSame(latest, internal)

        val visualizerSwitch = internal.findViewById<Switch>(R.id.ring_buffer_visualizer_switch)
        assertFalse(visualizerSwitch.isChecked)
        visualizerSwitch.performClick()
        // The switch writes straight to internal settings, which are checked without waiting.
        assertTrue(InternalSettings.getInternalSettingsBoolean(main, InternalBooleanSetting.ShowRingBufferVisualizer))

        internal.findViewById<View>(R.id.nux_reset_button).performClick()
        assertFalse(NuxUtils.hasCompletedNux(main))
        // Resetting onboarding also closes the internal dialog.
        assertFalse(internal.isShowing)

        settingsButton.performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.feedback_button).performClick()
        assertEquals(FeedbackActivity::class.java.name, nextStarted(main))
    }

    @Test
    fun crashIsKeptOnDiskAndHoldsBackTheRatingPrompt()
    {
        val main = openMain()
        // Three significant events make the prompt due, as the next assertion confirms.
        repeat(3) { AppStoreReviewManager.significantEventHappened(main) }
        assertTrue(AppStoreReviewManager.shouldShowPrompt(main))

        main.applicationInfo.flags = main.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        main.findViewById<View>(R.id.open_settings_button).performLongClick()
        // The crash button is expected to throw from its click. Catching the exception lets the
        // test pass the same one on, and crash!! fails the test if nothing was thrown.
        val crash = try
        {
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.crash_button).performClick()
            null
        }
        catch (e: RuntimeException)
        {
            e
        }
        // What the platform does with an exception no one catches on the main thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, crash!!)

        // Once the crash has gone through the default handler, the prompt that was due is no
        // longer shown.
        assertFalse(AppStoreReviewManager.shouldShowPrompt(main))
    }
}
