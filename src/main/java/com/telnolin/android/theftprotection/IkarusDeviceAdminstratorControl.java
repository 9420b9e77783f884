package com.telnolin.android.theftprotection;

import android.app.Activity;
import android.content.Context;

import com.telnolin.android.internal.theftprotection.AdminReceiverManifestChecker;
import com.telnolin.android.internal.theftprotection.DeviceAdmin;

import java.util.Objects;

/**
 * Set the app as device administrator, or remove it.
 */
public final class IkarusDeviceAdminstratorControl {
    /**
     * Checks whether the app is device administrator (i.e. a device admin receiver).
     *
     * @param context for accessing the Android system service
     * @return true iff the app is a device administrator
     * @throws NullPointerException     if context is null
     */
    public static boolean isAppDeviceAdministrator(Context context) {
        Objects.requireNonNull(context, "context cannot be null");
        // Answers from the DeviceAdmin instance's view of whether the admin component is active.
        return DeviceAdmin.getInstance().isActive(context);
    }

    /**
     * Removes the app as device administrator (i.e. a device admin receiver).
     *
     * @param context for accessing the Android system service
     * @throws NullPointerException     if context is null
     */
    public static void removeAppAsDeviceAdministrator(Context context) {
        Objects.requireNonNull(context, "context cannot be null");
        // Deactivation needs only the context and does no manifest check.
        DeviceAdmin.deactivate(context);
    }

    /**
     * Tries to add the app as device administrator (i.e. a device admin receiver).
     *
     * <p>The app manifest is checked for the admin receiver first.
     *
     * @param context for accessing the Android system service
     * @throws NullPointerException     if context is null
     */
    public static void setAppAsDeviceAdministrator(Context context) {
        Objects.requireNonNull(context, "context cannot be null");
        // The manifest check runs before activation, so activation is attempted only after it
        // returns.
        AdminReceiverManifestChecker.checkManifest(context);
        DeviceAdmin.activate(context);
    }

    /**
     * Tries to add the app as device administrator (i.e. a device admin receiver).
     *
     * <p>The given request code is passed on when starting the activation from the activity.
     *
     * @param activity for accessing the Android system service
     * @throws NullPointerException     if activity is null
     */
    public static void setAppAsDeviceAdministrator(Activity activity, int requestCode) {
        // The activity is also the context used for the manifest check.
        Objects.requireNonNull(activity, "activity cannot be null");
        AdminReceiverManifestChecker.checkManifest(activity);
        DeviceAdmin.activate(activity, requestCode);
    }

    /**
     * Tries to add the app as device administrator (i.e. a device admin receiver).
     *
     * <p>The given request code and settings URL are passed on when starting the activation from the activity.
     *
     * @param activity for accessing the Android system service
     * @throws NullPointerException     if activity is null
     */
    public static void setAppAsDeviceAdministrator(Activity activity, int requestCode, String settingsUrl) {
        Objects.requireNonNull(activity, "activity cannot be null");
        // The same check and order as the other overloads, with the settings URL passed on to
        // activation.
        AdminReceiverManifestChecker.checkManifest(activity);
        DeviceAdmin.activate(activity, requestCode, settingsUrl);
    }
}
