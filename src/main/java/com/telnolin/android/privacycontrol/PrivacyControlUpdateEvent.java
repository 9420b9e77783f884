package com.telnolin.android.privacycontrol;

/**
 * Passed to every update callback; carries the event source given to IkarusPrivacyControlUpdater.start
 * (may be null).
 */
public final class PrivacyControlUpdateEvent {

    public final Object source;

    public PrivacyControlUpdateEvent(final Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
