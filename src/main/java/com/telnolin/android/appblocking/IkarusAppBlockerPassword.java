/*
 * Wraps one shared Password object, kept under two package-prefixed storage keys, behind static
 * calls to set it, check it and clear it. Each call rejects null arguments with a
 * NullPointerException before storage is touched.
 */
package com.telnolin.android.appblocking;

import android.content.Context;

import com.telnolin.android.internal.utils.password.Password;
import com.telnolin.android.internal.utils.storage.StorageKey;

import java.util.Objects;

/**
 * The password that unlocks blocked apps.
 */
public final class IkarusAppBlockerPassword {

    public static final Password password = new Password(
            StorageKey.newInstance(IkarusAppBlocker.withPackagePrefix("password_not_hashed"), ""),
            StorageKey.newInstance(IkarusAppBlocker.withPackagePrefix("password"), ""));

    public static void setPassword(String plainTextPassword, Context context) {
        Objects.requireNonNull(plainTextPassword, "password cannot be null");
        Objects.requireNonNull(context, "context cannot be null");
        password.savePassword(context, plainTextPassword);
    }

    /** False while no password is set. */
    public static boolean isPasswordCorrect(String passwordToCheck, Context context) {
        Objects.requireNonNull(passwordToCheck, "password cannot be null");
        Objects.requireNonNull(context, "context cannot be null");
        // The saved check runs first, so the comparison is made only against a stored password.
        return password.isPasswordSaved(context) && password.equalsSavedPassword(context, passwordToCheck);
    }

    public static void reset(Context context) {
        Objects.requireNonNull(context, "context cannot be null");
        // After a reset, every check fails until setPassword is called again.
        password.clearPassword(context);
    }
}
