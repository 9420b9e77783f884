package com.telnolin.android.internal.utils;

/**
 * Holds the ANDROID_ID that update requests send as URL parameter B.
 */
public final class AndroidIdSetter {

    public static volatile String androidId;

    public static void set(final String androidId) {
        AndroidIdSetter.androidId = androidId;
    }

    public static String get() {
        return androidId;
    }
}
