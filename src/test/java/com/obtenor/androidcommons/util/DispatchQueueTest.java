/*
 * Pins DispatchQueue's ordering rules. dispatchAsync runs tasks one at a time, in posting order,
 * on a single thread other than the caller's. dispatchSync waits behind all of them. A
 * dispatchSync made from the queue's own thread runs its task inline instead of waiting on itself.
 */
package com.obtenor.androidcommons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatchQueueTest {

    @Test
    public void tasksRunOneAtATimeInPostingOrderOnTheQueueThread() {
        final DispatchQueue queue = new DispatchQueue("test.queue");
        // Synchronized because tasks add to these lists on the queue thread while the test thread
        // reads them afterwards.
        final List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());

        for (int i = 0; i < 200; i++) {
            final int n = i;
            queue.dispatchAsync(() -> {
                threads.add(Thread.currentThread());
                order.add(n);
            });
        }
        // dispatchSync returns only after everything posted before it has run
        queue.dispatchSync(() -> order.add(-1));

        // The 200 async tasks plus the final sync one.
        assertEquals(201, order.size());
        for (int i = 0; i < 200; i++) {
            assertEquals(i, (int) order.get(i));
        }
        assertEquals(-1, (int) order.get(200));
        // Every task ran on the same thread, which is why the order can be strictly sequential.
        assertEquals(1, new java.util.HashSet<>(threads).size());
        assertNotSame(Thread.currentThread(), threads.get(0));
        // The test thread is not the queue's thread, so isCurrentContext is false here. Inside a
        // task it is true.
        assertFalse(queue.isCurrentContext());
    }

    @Test
    public void dispatchSyncFromTheQueueItselfRunsInline() {
        final DispatchQueue queue = new DispatchQueue("test.nested");
        final List<String> order = new ArrayList<>();
        queue.dispatchSync(() -> {
            assertTrue(queue.isCurrentContext());
            order.add("outer");
            // If this were queued behind the outer task that is still running, it would wait on
            // itself forever. "inner" landing before "after" shows it ran inline.
            queue.dispatchSync(() -> order.add("inner"));
            order.add("after");
        });
        assertEquals(java.util.Arrays.asList("outer", "inner", "after"), order);
    }
}
