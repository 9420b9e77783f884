package com.melnozo.mymobilesecurity.controller;

import timber.log.Timber;

/**
 * The app's log, written through Timber under one tag.
 */
public class LogController {
    public static final String TAG = "MMS";
    public static final String SCAN_STARTED_WITH = "Scan started with ";
    public static final String SCAN_PROGRESS_WITH = "Scan progress with ";
    public static final String SCAN_COMPLETED_WITH = "Scan completed with ";

    static {
        // Timber drops every message until a tree is planted.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }

    public static void log(String message) {
        Timber.tag(TAG).i(message);
    }
}
