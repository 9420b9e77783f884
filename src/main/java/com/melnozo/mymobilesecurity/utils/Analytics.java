package com.melnozo.mymobilesecurity.utils;

import android.app.Activity;

import com.melnozo.mymobilesecurity.controller.LogController;

/**
 * Stand-in for the analytics service, which is not rebuilt here: events and screens are only
 * written to the app's log.
 */
public class Analytics {

    public static Analytics instance;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void logEvent(String category, String action, String label) {
        LogController.log("[Analytics] event " + category + "/" + action + "/" + label);
    }

    public void recordScreen(Activity activity) {
        LogController.log("[Analytics] screen " + activity.getClass().getSimpleName());
    }
}
