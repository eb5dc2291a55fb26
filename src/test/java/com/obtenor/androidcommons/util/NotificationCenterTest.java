/*
 * Checks NotificationCenter's delivery rules. An observer added by name receives only
 * notifications posted under that name. Without a Looper it is called before postNotification
 * returns, and after its handle is released it receives nothing more. An observer added with a
 * Looper gets each notification as a message on that looper, in posting order.
 */
package com.obtenor.androidcommons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    @Test
    public void observersGetNotificationsPostedUnderTheirName() {
        final NotificationCenter center = new NotificationCenter();
        final List<NotificationCenter.Notification> received = new ArrayList<>();
        // The returned handle is the only way this test has to remove the observer.
        final NotificationCenter.ObserverHandle handle = center.addObserver("event", received::add);
        final Object sender = new Object();

        center.postNotification("event", sender, 7);
        // A different name reaches no observer, so exactly one notification is recorded.
        center.postNotification("other", sender, 8);

        assertEquals(1, received.size());
        assertEquals("event", received.get(0).name);
        assertSame(sender, received.get(0).sender);
        assertEquals(7, received.get(0).extraData);

        handle.release();
        // Posted with the name only, after release, so the count must stay at 1.
        center.postNotification("event");
        assertEquals(1, received.size());
    }

    @Test
    public void observerWithLooperIsCalledOnThatLooper() {
        final NotificationCenter center = new NotificationCenter();
        final List<Object> received = new ArrayList<>();
        center.addObserver("event", Looper.getMainLooper(), note -> received.add(note.extraData));

        center.postNotification("event", null, "first");
        center.postNotification("event", null, "second");
        // Robolectric's main looper holds posted messages until it is idled, so nothing has been
        // delivered yet.
        assertTrue(received.isEmpty());

        // Running the queued messages delivers both notifications in the order they were posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        assertEquals("first", received.get(0));
        assertEquals("second", received.get(1));
    }
}
