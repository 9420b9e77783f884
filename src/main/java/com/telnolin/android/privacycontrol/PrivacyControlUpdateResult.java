package com.telnolin.android.privacycontrol;

/**
 * Outcome of a privacy-control update.
 */
public enum PrivacyControlUpdateResult {
    /** The server answered; its weights are stored if they were newer. */
    UPDATED,
    /** The server answered with an HTTP status other than 200. */
    CANCELLED,
    /** The server could not be reached or its answer could not be read. */
    DOWNLOAD_ERROR
}
