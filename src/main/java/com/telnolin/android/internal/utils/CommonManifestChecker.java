package com.telnolin.android.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads this app's own manifest through the package manager.
 */
public final class CommonManifestChecker {

    /**
     * Returns null when the package manager does not know this app.
     */
    public static PackageInfo getOwnPackageInfo(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("Own package not found", e);
            return null;
        }
    }

    /**
     * True when the manifest's application tag names an Application subclass.
     */
    public static boolean hasApplicationSubclass(final PackageInfo packageInfo) {
        return packageInfo.applicationInfo != null && packageInfo.applicationInfo.className != null;
    }
}
