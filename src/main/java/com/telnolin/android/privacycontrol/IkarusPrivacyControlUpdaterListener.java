package com.telnolin.android.privacycontrol;

/**
 * Receives the course of privacy-control updates, on the Handler the update was started with.
 */
public interface IkarusPrivacyControlUpdaterListener {

    void onPrivacyControlUpdateStarted(PrivacyControlUpdateEvent event);

    /**
     * Sent when new weights were stored.
     */
    void onPrivacyControlUpdateProgress(PrivacyControlUpdateEvent event);

    void onPrivacyControlUpdateCompleted(PrivacyControlUpdateResult result, PrivacyControlUpdateEvent event);
}
