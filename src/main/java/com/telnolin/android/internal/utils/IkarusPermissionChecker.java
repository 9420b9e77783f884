/*
 * Checks one permission with checkCallingOrSelfPermission, which tests the process of an incoming
 * IPC call while one is being handled and this app otherwise. Anything but PERMISSION_GRANTED
 * gives false.
 */
package com.telnolin.android.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Objects;

/**
 * Tells whether this app currently holds an Android permission.
 */
public final class IkarusPermissionChecker {

    public static boolean hasOwnAppPermission(final Context context, final String permission) {
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(permission, "permission cannot be null");
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
