package com.telnolin.android.internal.utils;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Objects;

/**
 * The device's identifier: the IMEI (device id) where READ_PHONE_STATE allows reading it, else the
 * ANDROID_ID, which stays the same for this app on this device.
 */
public final class Imei {

    public static String get(final Context context) {
        Objects.requireNonNull(context, "context cannot be null");
        String id = null;

        if (IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            try {
                final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    id = manager.getDeviceId();
                }
            } catch (final SecurityException e) {
                // From Android 10 on only privileged apps may read the device id.
                Log.w("Device id not readable", e);
            }
        }

        if (id == null || id.isEmpty()) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return id;
    }
}
