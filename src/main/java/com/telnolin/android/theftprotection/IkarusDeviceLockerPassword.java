package com.telnolin.android.theftprotection;

import android.content.Context;

import com.telnolin.android.internal.utils.password.Password;
import com.telnolin.android.internal.utils.storage.StorageKey;

import java.util.Objects;

/**
 * The password that unlocks a device locked by {@link IkarusDeviceLocker}.
 */
public final class IkarusDeviceLockerPassword {

    public static final Password password = new Password(
            StorageKey.newInstance("devicelocker.password_not_hashed", ""),
            StorageKey.newInstance("devicelocker.password", ""));

    /**
     * A password is illegal when it is empty or starts or ends with white space: the lock screen
     * and the SMS parser trim what they read, so such a password could never be entered.
     *
     * @throws IllegalIkarusDeviceLockerPasswordException for an illegal password
     */
    public static void savePassword(Context context, String plainTextPassword) {
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(plainTextPassword, "plainTextPassword cannot be null");
        if (plainTextPassword.isEmpty() || !plainTextPassword.equals(plainTextPassword.trim())) {
            throw new IllegalIkarusDeviceLockerPasswordException();
        }
        password.savePassword(context, plainTextPassword);
    }

    public static void clearPassword(Context context) {
        password.clearPassword(context);
    }

    public static boolean isPasswordSaved(Context context) {
        return password.isPasswordSaved(context);
    }

    /**
     * @throws com.telnolin.android.internal.utils.password.NoIkarusPasswordAvailableException if
     *         no password is saved
     */
    public static boolean equalsSavedPassword(Context context, String passwordToCompare) {
        return password.equalsSavedPassword(context, passwordToCompare);
    }
}
