/*
 * Saves, clears, checks for and compares a password kept under two storage keys. savePassword
 * writes a fresh 16-byte random salt and the SHA-256 hash of the salt followed by the UTF-8
 * password to hashedKey, then removes notHashedKey, so after a save only the hashed form remains.
 * equalsSavedPassword prefers the hashed value and falls back to the plain one. Reads and writes
 * of both keys happen under one static lock.
 */
package com.telnolin.android.internal.utils.password;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.telnolin.android.internal.utils.storage.StringStorageKey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Objects;

/**
 * A password kept as a salted SHA-256 hash ("salt:hash", Base64) under one key. The other key may
 * still hold a plain-text password saved before hashing was used; it is compared as it is.
 */
public final class Password {

    /**
     * Static, so instances over different keys still serialize against each other.
     */
    public static final Object lock = new Object();
    public final StringStorageKey notHashedKey;
    public final StringStorageKey hashedKey;

    public Password(final StringStorageKey notHashedKey, final StringStorageKey hashedKey) {
        this.notHashedKey = Objects.requireNonNull(notHashedKey, "notHashedKey cannot be null");
        this.hashedKey = Objects.requireNonNull(hashedKey, "hashedKey cannot be null");
    }

    /**
     * The digest covers the salt bytes, then the password bytes, so the same salt and password
     * always give the same Base64 text.
     */
    public static String hash(final byte[] salt, final String password) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return Base64.encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void savePassword(final Context context, final String plainTextPassword) {
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(plainTextPassword, "plainTextPassword cannot be null");
        final byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        synchronized (lock) {
            // Stored as Base64(salt), ":" and Base64(hash). Base64 has no ':' character, so the
            // first colon splits the two parts; a 16-byte salt gives 24 characters before it.
            hashedKey.set(context, Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + hash(salt, plainTextPassword));
            // Removed after the hash is written, so a plain-text password saved before hashing
            // does not outlive the new one.
            notHashedKey.remove(context);
        }
    }

    public void clearPassword(final Context context) {
        Objects.requireNonNull(context, "context cannot be null");
        synchronized (lock) {
            hashedKey.remove(context);
            notHashedKey.remove(context);
        }
    }

    public boolean isPasswordSaved(final Context context) {
        Objects.requireNonNull(context, "context cannot be null");
        synchronized (lock) {
            return !TextUtils.isEmpty(hashedKey.get(context)) || !TextUtils.isEmpty(notHashedKey.get(context));
        }
    }

    /**
     * @throws NoIkarusPasswordAvailableException if no password is saved
     */
    public boolean equalsSavedPassword(final Context context, final String passwordToCompare) {
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(passwordToCompare, "passwordToCompare cannot be null");
        final String saved;
        final String plain;
        synchronized (lock) {
            // Both keys are read in one locked step, so a concurrent save cannot pair one key's
            // old value with the other's new one. Hashing then runs outside the lock.
            saved = hashedKey.get(context);
            plain = notHashedKey.get(context);
        }
        if (!TextUtils.isEmpty(saved)) {
            final int split = saved.indexOf(':');
            // The salt is decoded from the text before the first ':' and reused to hash the
            // candidate, so equal passwords give equal hashes.
            final byte[] salt = Base64.decode(saved.substring(0, split), Base64.NO_WRAP);
            // MessageDigest.isEqual compares the whole arrays instead of stopping at the first
            // differing byte.
            return MessageDigest.isEqual(saved.substring(split + 1).getBytes(StandardCharsets.UTF_8),
                    hash(salt, passwordToCompare).getBytes(StandardCharsets.UTF_8));
        }
        // The plain value is consulted only when no hash is saved, and the comparison is exact and
        // case-sensitive.
        if (!TextUtils.isEmpty(plain)) {
            return plain.equals(passwordToCompare);
        }
        throw new NoIkarusPasswordAvailableException();
    }
}
