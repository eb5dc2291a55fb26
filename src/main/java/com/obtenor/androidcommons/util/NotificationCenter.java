package com.obtenor.androidcommons.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides an app-wide notification service similar to iOS NSNotificationCenter.
 *
 * Notifications are sent by name, and there's the opportunity to send context-specific data
 * in the notification as well as setting 'sender' info.  An observer has the option of
 * registering a Looper handler, which ensures the callback will be executed on that looper's
 * thread/dispatcher.  If no Looper is registered, the callback will happen on the thread that
 * posts the notification.
 */

public class NotificationCenter {
    public interface Observer {
       void onNotification(@NonNull Notification notification);
    }
    public interface ObserverHandle {
        void release();
    }

    /**
     * Shared instance. Other instances keep separate observer maps and never see its
     * notifications.
     */
    public static final NotificationCenter defaultCenter = new NotificationCenter();

    /**
     * This is an inner class, so code outside needs an instance to create one, as center.new
     * Notification(...).
     */
    public class Notification {
        public Notification(@NonNull String name, Object sender, Object extraData) {
            this.name = name;
            this.sender = sender;
            this.extraData = extraData;
        }

        public final String name;
        public final Object sender, extraData;
    }

    /**
     * Registering the same observer again adds another handle, and it is then called once per
     * handle.
     */
    public synchronized ObserverHandle addObserver(final @NonNull String name, final Looper looper, final @NonNull Observer observer) {
        List<Handle> handleList = observers.get(name);
        if (null == handleList) {
            handleList = new ArrayList<>();
        }

        Handle newHandle = new Handle(observer, looper);
        handleList.add(newHandle);
        observers.put(name, handleList);

        return newHandle;
    }

    public synchronized ObserverHandle addObserver(final @NonNull String name, final @NonNull Observer observer) {
        return addObserver(name, null, observer);
    }

    public synchronized void postNotification(@NonNull Notification notification) {
        // Checked despite @NonNull, since the annotation is not enforced at run time.
        if (null == notification || null == notification.name) {
            return;
        }

        // The observer map (or its values) might mutate if we're reentrant
        List<Handle> localCopy = new ArrayList<>();
        List<Handle> handleList = observers.get(notification.name);
        if (handleList != null) {
            localCopy.addAll(handleList);
        }

        // Delivery follows registration order. Direct callbacks run while this center's lock is
        // held, so an observer must not wait on another thread that posts or registers here.
        for (final Handle handle : localCopy) {
            if (handle.handler != null) {
                // Queued callbacks still run after release(), because releasing does not remove
                // runnables already posted.
                handle.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handle.observer.onNotification(notification);
                    }
                });
            } else {
                // No looper handler registered, execute here
                handle.observer.onNotification(notification);
            }
        }
    }

    public synchronized void postNotification(String name) {
        postNotification(new Notification(name, null, null));
    }
    public synchronized void postNotification(String name, Object sender) {
        postNotification(new Notification(name, sender, null));
    }
    public synchronized void postNotification(String name, Object sender, Object extraData) {
        postNotification(new Notification(name, sender, extraData));
    }

    /*
     * PRIVATE
     */

    private class Handle implements ObserverHandle {
        protected Handle(Observer observer, Looper looper) {
            this.observer = observer;

            if (looper != null) {
                // With a looper, every callback for this handle runs on that looper's thread.
                this.handler = new Handler(looper);
            } else {
                this.handler = null;
            }
        }

        @Override
        public void release() {
            // Removes the handle from every name's list. Releasing twice does nothing more, and
            // emptied lists stay in the map.
            NotificationCenter.this.removeHandle(this);
        }

        private final Observer observer;
        private final Handler handler;
    }
    private synchronized void removeHandle(Handle handle) {
        for (List<Handle> handleList : observers.values()) {
            handleList.remove(handle);
        }
    }

    private final Map<String, List<Handle>> observers = new HashMap<>();
}
