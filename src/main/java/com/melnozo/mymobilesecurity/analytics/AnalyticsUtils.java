/*
 * Holds the entry points for analytics tracking and the event names passed to them. Every method
 * here has an empty body, so calling one has no effect.
 */
package com.melnozo.mymobilesecurity.analytics;

import android.content.Context;

public final class AnalyticsUtils {

    public static void initAnalytics(Context context) {
    }

    public static void sendTracking(Context context) {
    }

    public static void trackEvent(Context context, String eventName) {
    }

    /**
     * Event name constants meant for trackEvent.
     */
    public static class Events {
        public static final String APP_OPEN = "";
        public static final String COMPLETE_REGISTRATION = "";
        public static final String IN_APP_PURCHASE = "";
        public static final String SCAN = "";
        public static final String SUBSCRIPTION_LINK_CLICKED = "";
        public static final String UPGRADE = "";
    }
}
