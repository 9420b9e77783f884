/*
 * Sends the SDK's messages to the platform log under the single tag TAG, so all of them can be
 * filtered together. Each method maps to the android.util.Log level of the same letter, with or
 * without a throwable.
 */
package com.telnolin.android.internal.utils;

/**
 * Logging of the SDK packages, under one tag.
 */
public final class Log {

    public static final String TAG = "TelnolinSDK";

    public static void d(final String message) {
        android.util.Log.d(TAG, message);
    }

    public static void i(final String message) {
        android.util.Log.i(TAG, message);
    }

    public static void w(final String message) {
        android.util.Log.w(TAG, message);
    }

    public static void w(final String message, final Throwable throwable) {
        android.util.Log.w(TAG, message, throwable);
    }

    public static void e(final String message) {
        android.util.Log.e(TAG, message);
    }

    public static void e(final String message, final Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }
}
