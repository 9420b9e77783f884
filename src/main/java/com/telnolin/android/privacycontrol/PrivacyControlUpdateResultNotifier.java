/*
 * Carries a result and an event source to the listeners' thread; when run, it calls
 * onPrivacyControlUpdateCompleted on each listener registered with the updater instance.
 */
package com.telnolin.android.privacycontrol;

import com.telnolin.android.internal.utils.SafeListenerCollection;

/**
 * Posted to the listeners' Handler: hands the result of an update to every registered listener.
 */
public final class PrivacyControlUpdateResultNotifier implements Runnable {

    public final PrivacyControlUpdateResult result;
    public final Object eventSource;

    public PrivacyControlUpdateResultNotifier(final PrivacyControlUpdateResult result, final Object eventSource) {
        this.result = result;
        this.eventSource = eventSource;
    }

    @Override
    public void run() {
        // Listeners are looked up when the task runs, not when it is created, and each listener
        // gets its own new event object around the same source.
        IkarusPrivacyControlUpdater.getListeners(IkarusPrivacyControlUpdater.getInstance())
                .iterate(new SafeListenerCollection.ListenerTask<IkarusPrivacyControlUpdaterListener>() {
                    @Override
                    public void doRun(final IkarusPrivacyControlUpdaterListener listener) {
                        listener.onPrivacyControlUpdateCompleted(result, new PrivacyControlUpdateEvent(eventSource));
                    }
                });
    }
}
