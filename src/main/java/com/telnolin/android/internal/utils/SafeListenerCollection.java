package com.telnolin.android.internal.utils;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A set of listeners that may be changed from any thread, also while it is iterated. A listener
 * that throws does not keep the others from being called.
 */
public final class SafeListenerCollection<L> {

    public interface ListenerTask<L> {
        void doRun(L listener);
    }

    public final CopyOnWriteArraySet<L> listeners = new CopyOnWriteArraySet<L>();

    public static <L> SafeListenerCollection<L> newInstance() {
        return new SafeListenerCollection<L>();
    }

    public void add(final L listener) {
        Objects.requireNonNull(listener, "listener cannot be null");
        listeners.add(listener);
    }

    public void remove(final L listener) {
        listeners.remove(listener);
    }

    public void iterate(final ListenerTask<L> task) {
        for (final L listener : listeners) {
            try {
                task.doRun(listener);
            } catch (final RuntimeException e) {
                Log.e("Listener failed", e);
            }
        }
    }
}
