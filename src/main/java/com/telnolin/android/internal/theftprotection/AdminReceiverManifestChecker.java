package com.telnolin.android.internal.theftprotection;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.telnolin.android.utils.ManifestRequirementsNotMetException;

/**
 * Checks that the manifest declares {@link com.telnolin.android.theftprotection.IkarusDeviceLocker.Receiver}
 * guarded by BIND_DEVICE_ADMIN, as device administration requires.
 */
public final class AdminReceiverManifestChecker {

    /**
     * @throws ManifestRequirementsNotMetException if the receiver is missing or unguarded
     */
    public static void checkManifest(Context context) {
        ActivityInfo receiver;
        try {
            // A disabled receiver still counts: an app may keep it disabled until it is needed.
            receiver = context.getPackageManager().getReceiverInfo(DeviceAdmin.getReceiver(context),
                    PackageManager.GET_META_DATA | PackageManager.GET_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            receiver = null;
        }
        if (receiver == null || !Manifest.permission.BIND_DEVICE_ADMIN.equals(receiver.permission)) {
            throw new ManifestRequirementsNotMetException(Manifest.permission.BIND_DEVICE_ADMIN);
        }
    }
}
