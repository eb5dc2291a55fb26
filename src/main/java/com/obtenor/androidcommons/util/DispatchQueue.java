/*
 * A serial task queue backed by a HandlerThread with its own Looper, plus static helpers that post
 * to the main thread's Looper. Tasks run one at a time in posting order. dispatchSync blocks the
 * caller on a lock until the posted task has finished, or runs it inline on the queue's own
 * thread. isCurrentContext, which compares Loopers, is how callers and dispatchSync tell that they
 * are already on the queue.
 */
package com.obtenor.androidcommons.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class DispatchQueue {
	/**
	 * Created at class load using the main Looper, so it works from any thread.
	 */
	private static final Handler mainQueue = new Handler(Looper.getMainLooper());

	private static final Logger logger = new Logger(DispatchQueue.class);

	private final HandlerThread handlerThread;
	private final Handler handler;

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void onMain(Runnable runnable) {
		// Runs inline when already on the main thread, so the task can run before work posted
		// earlier; onMainAsync always posts.
		if (isMainThread()) runnable.run();
		else mainQueue.post(runnable);
	}

	public static void onMainAsync(Runnable runnable) {
		mainQueue.post(runnable);
	}

	public static void onMainAfter(Time time, Runnable runnable) {
		mainQueue.postDelayed(runnable, time.millis());
	}

	public DispatchQueue(String name) {
		handlerThread = new HandlerThread(name);
		// The thread is started before getLooper, because HandlerThread.getLooper returns null for
		// a thread that has not started and otherwise waits until the looper is ready.
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	public void dispatchAsync(Runnable runnable) {
		handler.post(runnable);
	}

	public void dispatchSync(Runnable runnable) {
		if (isCurrentContext()) {
			// Running inline avoids a deadlock: posting from the queue's own thread and waiting
			// would block the only thread that could run the task.
			runnable.run();
		} else {
			final Object lock = new Object();
			final boolean[] done = {false};
			// The caller holds the lock before posting. The task cannot enter its synchronized
			// block or notify until the caller is inside wait, so the notification cannot be
			// missed. The done flag covers spurious wakeups.
			synchronized (lock) {
				boolean interrupted = false;
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (lock) {
							runnable.run();
							done[0] = true;
							lock.notifyAll();
						}
					}
				});
				while (!done[0]) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						// An interrupt is remembered and restored once the runnable has run.
						logger.e(e);
						interrupted = true;
					}
				}
				// Re-sets the interrupt flag for the caller once the task has finished.
				if (interrupted) Thread.currentThread().interrupt();
			}
		}
	}

	public void dispatchAfter(Time time, Runnable runnable) {
		handler.postDelayed(runnable, time.millis());
	}

	public void cancelAllScheduledOperations() {
		// A null token matches every pending callback and message; a task that is already running
		// is not stopped.
		handler.removeCallbacksAndMessages(null);
	}

	public boolean isCurrentContext() {
		return handler.getLooper() == Looper.myLooper();
	}

	public void assertCurrentContext() {
		AssertUtils.assertTrue("dispatchQueue is not currentContext!!!", isCurrentContext());
	}

	public Looper getLooper() {
		return handler.getLooper();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// quitSafely delivers messages that are already due and drops delayed ones not yet due.
		handlerThread.quitSafely();
	}
}
