package com.obtenor.androidcommons.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class that keeps weakly referenced listeners and lets sub-classes notify them
 */
public class RyloManager<T> {
    /**
     * Listeners are held weakly, so callers must keep their own strong reference or the listener
     * silently stops being called. Collected entries are skipped but remain in the list.
     */
    private final List<WeakReference<T>> listeners = new ArrayList<>();

    /**
     * Add a listener to listen for certain events in the class. The action returned by
     * {@link #onAddListenerAction()}, if any, is run on the listener after it is added
     * @param listener listener to add
     */
    public final void addListener(T listener) {
        // No duplicate check; adding the same listener twice calls it twice, and removeListener
        // drops only the first match.
        listeners.add(new WeakReference<>(listener));

        final Action<T> action = onAddListenerAction();
        if (action != null) {
            // Runs synchronously and only on the newly added listener, not on existing ones.
            action.run(listener);
        }
    }

    /**
     * Remove a listener from this class
     * @param listener listener to remove
     */
    public final void removeListener(T listener) {
        WeakReference<T> toRemove = null;
        for (WeakReference<T> weakListener : listeners) {
            T existing = weakListener.get();
            // Matches by equals(), not identity, so an equal but distinct object removes this
            // entry.
            if (existing != null && existing.equals(listener)) {
                toRemove = weakListener;
                break;
            }
        }
        if (toRemove != null) {
            listeners.remove(toRemove);
        }
    }

    /**
     * Utility method so sub-classes can loop over listeners and call a method specified by the given
     * {@link Action} class.  This method loops over listeners and passes them to the {@link
     * Action#run(Object)} method, which the sub-classes can specify explicitly so that the
     * individual listeners can react
     *
     * Note things like {@link #addListener(Object)} and {@link #removeListener(Object)} are not
     * safe to call from within the run() method of Action
     */
    protected final void callListeners(Action<T> action) {
        for (WeakReference<T> listenerRef : listeners) {
            T listener = listenerRef.get();
            if (listener != null) {
                action.run(listener);
            }
        }
    }

    /**
     * Utility method so a sub-class can add custom implementations after a listener is added
     *
     * @return an {@link Action} interface to run on the object
     */
    protected Action<T> onAddListenerAction() {
        return null;
    }

    /**
     * Interface for iterating over the listener objects
     *
     * @see #onAddListenerAction()
     */
    public interface Action<T> {
        /**
         * Run action on the implemented class
         * @param listener the listener to act on
         */
        void run(T listener);
    }

}
