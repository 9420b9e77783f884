package com.telnolin.android.internal.utils;

/**
 * Holds the device id (IMEI, or its fallback) that update requests send as URL parameter A.
 */
public final class DeviceIdSetter {

    public static volatile String deviceId;

    public static void set(final String deviceId) {
        DeviceIdSetter.deviceId = deviceId;
    }

    public static String get() {
        return deviceId;
    }
}
