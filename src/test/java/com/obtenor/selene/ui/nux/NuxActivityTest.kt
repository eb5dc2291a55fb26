/*
 * Walks NuxActivity's first-run cards through StartRunner helpers on a fixed screen size.
 * shownCard waits, composites the top card's view and waits again, and swipeUp swipes and then
 * waits, so each check sees a card after its animation. The controller field tracks the live
 * activity so closeActivity can tear it down after each test.
 */
package com.obtenor.selene.ui.nux

import android.os.Bundle
import android.view.View
import com.obtenor.selene.R
import com.obtenor.selene.StartRunner
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.ui.nux.account.NuxAccountFragment
import com.obtenor.selene.ui.nux.connect.NuxConnectFragment
import com.obtenor.selene.ui.nux.direct.NuxDirectFragment
import com.obtenor.selene.ui.nux.look.NuxLookFragment
import com.obtenor.selene.ui.nux.stabilize.NuxStabilizeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NuxActivityTest
{
    // Null until launch runs. The rotation test replaces it, so teardown only reaches the rebuilt
    // activity.
    private var controller: ActivityController<NuxActivity>? = null

    private fun launch(): NuxActivity
    {
        StartRunner.display()
        controller = Robolectric.buildActivity(NuxActivity::class.java).setup()
        return controller!!.get()
    }

    @After
    fun closeActivity()
    {
        // Safe calls make teardown a no-op when no activity was launched.
        controller?.pause()?.stop()?.destroy()
    }

    /** The card on top once its entrance has played. */
    private fun shownCard(activity: NuxActivity): BaseNuxFragment
    {
        StartRunner.settle(500)
        val card = StartRunner.topCard(activity) as BaseNuxFragment
        StartRunner.composite(card.view)
        StartRunner.settle(3000)
        return card
    }

    private fun swipeUp(activity: NuxActivity)
    {
        StartRunner.swipeUp(activity)
        StartRunner.settle(1500)
    }

    @Test
    fun eachCardLetsTheUserOnOnlyAfterItsGesture()
    {
        val activity = launch()
        assertTrue(shownCard(activity) is NuxInitialFragment)
        swipeUp(activity)
        // no camera: the connect card can be skipped
        assertTrue(shownCard(activity) is NuxConnectFragment)
        swipeUp(activity)

        // Each pair holds a card class and the gesture that unlocks that card, in the order the
        // cards follow the connect card.
        val gestures = listOf<Pair<Class<*>, (View) -> Unit>>(
                NuxStabilizeFragment::class.java to { v -> v.findViewById<View>(R.id.nux_stabilize_button).performClick() },
                NuxLookFragment::class.java to { v -> v.findViewById<View>(R.id.nux_look_button).performClick() },
                NuxDirectFragment::class.java to { v -> StartRunner.longPress(activity, v.findViewById(R.id.direct_video)) })
        for ((cardClass, gesture) in gestures)
        {
            val card = shownCard(activity)
            assertEquals(cardClass, card.javaClass)
            swipeUp(activity)
            // A swipe before the gesture must leave the very same fragment on top. assertSame,
            // unlike a class check, also catches a fresh card of the same type.
            assertSame(card, shownCard(activity))
            gesture(card.requireView())
            // The wait gives the gesture's response time to finish before the swipe that should
            // now move on.
            StartRunner.settle(1000)
            swipeUp(activity)
        }
        assertTrue(shownCard(activity) is NuxAccountFragment)
    }

    @Test
    fun turningThePhoneKeepsOneSetOfCards()
    {
        launch()
        StartRunner.settle(500)
        val state = Bundle()
        // Saving state and then pausing, stopping and destroying follows the order of a
        // configuration change such as a rotation.
        controller!!.saveInstanceState(state).pause().stop().destroy()
        controller = Robolectric.buildActivity(NuxActivity::class.java).setup(state)
        StartRunner.settle(500)

        // Counts the fragments placed in the pager container. If cards were created again on top
        // of the restored ones, this count would pass 6.
        assertEquals(6, controller!!.get().supportFragmentManager.fragments.count { it.id == R.id.nux_pager })
    }

    @Test
    fun anUnsupportedPhoneStaysOnTheWelcomeCard()
    {
        ShadowBuild.setManufacturer("Razer")
        ShadowBuild.setModel("Phone 2")
        // Re-initialising after the Build values change lets DeviceCompatUtils see this
        // manufacturer and model, so launch must come after it.
        DeviceCompatUtils.initialize(RuntimeEnvironment.getApplication())
        val activity = launch()

        val welcome = shownCard(activity)
        assertEquals(View.VISIBLE, welcome.requireView().findViewById<View>(R.id.learn_more).visibility)
        // On an unsupported phone the welcome card shows learn more instead of the swipe-up
        // prompt, and the swipe that follows leaves this same card on top.
        assertEquals(View.GONE, welcome.requireView().findViewById<View>(R.id.swipe_up).visibility)
        swipeUp(activity)
        assertSame(welcome, shownCard(activity))
    }
}
