package com.telnolin.android.theftprotection;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.telnolin.android.internal.theftprotection.DeviceAdmin;
import com.telnolin.android.internal.utils.Log;

import java.util.Objects;

/**
 * Erases the device's data (factory reset) through the device policy manager.
 */
public final class IkarusDeviceWiper {

    public enum Scope {
        /** Internal data only. */
        DEVICE(0),
        /** Internal data and the external storage. */
        EVERYTHING(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);

        public final int flags;

        Scope(final int flags) {
            this.flags = flags;
        }
    }

    /**
     * @throws IkarusNotDeviceAdministratorException if the app is not device administrator
     */
    public static void wipeDevice(Context context, Scope scope) throws IkarusNotDeviceAdministratorException {
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(scope, "scope cannot be null");
        if (!DeviceAdmin.getInstance().isActive(context)) {
            throw new IkarusNotDeviceAdministratorException(context.getPackageName());
        }
        Log.i("Wiping device: " + scope);
        ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).wipeData(scope.flags);
    }
}
