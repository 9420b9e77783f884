/*
 * Wraps the platform DevicePolicyManager for the app's device-admin receiver, which every call
 * names through getReceiver. Activation only opens the system screen built by getActivationIntent;
 * whether the user agreed shows later through isActive, or for the Activity variants through the
 * result for requestCode. Deactivation removes the admin only while the policy manager reports it
 * active.
 */
package com.telnolin.android.internal.theftprotection;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.theftprotection.IkarusDeviceLocker;

/**
 * Device administration of the app through its {@link IkarusDeviceLocker.Receiver}.
 */
public final class DeviceAdmin {

    /**
     * Guards the lazy creation in getInstance, so concurrent first calls share one object.
     */
    public static final Object lock = new Object();
    public static DeviceAdmin instance;

    public static DeviceAdmin getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new DeviceAdmin();
            }
            return instance;
        }
    }

    public static ComponentName getReceiver(Context context) {
        return new ComponentName(context, IkarusDeviceLocker.Receiver.class);
    }

    public static DevicePolicyManager getPolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * The system screen that asks the user to make the app device administrator.
     */
    public static Intent getActivationIntent(Context context) {
        // The extra names the receiver component that the system screen asks the user to activate.
        return new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getReceiver(context));
    }

    public boolean isActive(Context context) {
        return getPolicyManager(context).isAdminActive(getReceiver(context));
    }

    public static void activate(Context context) {
        // Starting an activity from a Context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, and no result comes back to the caller.
        context.startActivity(getActivationIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void activate(Activity activity, int requestCode) {
        // The outcome arrives in the activity's onActivityResult under requestCode.
        activity.startActivityForResult(getActivationIntent(activity), requestCode);
    }

    /**
     * Opens settingsUrl instead when the device has no activation screen.
     */
    public static void activate(Activity activity, int requestCode, String settingsUrl) {
        // ActivityNotFoundException means no activity handles ACTION_ADD_DEVICE_ADMIN. The
        // fallback opens settingsUrl with ACTION_VIEW and no request code, so no result arrives
        // for requestCode.
        try {
            activate(activity, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w("No device admin activation screen, opening " + settingsUrl, e);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(settingsUrl)));
        }
    }

    public static void deactivate(Context context) {
        // removeActiveAdmin is called only while the receiver is active.
        if (getInstance().isActive(context)) {
            getPolicyManager(context).removeActiveAdmin(getReceiver(context));
        }
    }
}
