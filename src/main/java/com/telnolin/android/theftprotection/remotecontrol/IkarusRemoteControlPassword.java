package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.password.Password;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Password required in remote control SMS text messages.
 * 
 */
@ClassEncryption
@StringEncryption
public final class IkarusRemoteControlPassword {

	/**
	 * Modified under lock. The notify methods call listeners on whichever thread saves or clears
	 * the password, iterating a snapshot that later changes do not disturb.
	 */
	public static final List<IkarusRemoteControlPasswordListener> listeners = new CopyOnWriteArrayList<>();
	public static final Object lock = new Object();

	/**
	 * A single instance backed by two storage keys, shared by all static methods of this class.
	 */
	public static final Password password = new Password(
			RemoteControlPasswordStorageKeys.STORAGE_KEY_NOT_HASHED,
			RemoteControlPasswordStorageKeys.STORAGE_KEY);

	public static void notifyPasswordRemoved() {
		for (IkarusRemoteControlPasswordListener listener : listeners)
			listener.onRemoteControlPasswordRemoved();
	}

	public static void notifyPasswordSaved() {
		for (IkarusRemoteControlPasswordListener listener : listeners)
			listener.onRemoteControlPasswordSaved();
	}

	/**
	 * Removes the saved password and notifies the listeners.
	 * 
	 * @param context
	 *            Context used to access the stored password.
	 */
	public static void clearPassword(Context context) {
		// Listeners are told only after the store has changed, so they observe the new state.
		password.clearPassword(context);

		notifyPasswordRemoved();
	}

	/**
	 * Compares a plain text password with the password that has been saved
	 * with {@link #savePassword(Context, String)}.
	 * 
	 * @param context
	 *            Context used to access the stored password.
	 * @param passwordToCompare
	 *            Password to compare in plain text.
	 * @return True if password strings match.
	 */
	public static boolean equalsSavedPassword(Context context, String passwordToCompare) {
		// The SMS receiver also calls this with an empty string, to reject configurations whose
		// saved password is empty.
		return password.equalsSavedPassword(context, passwordToCompare);
	}

	/**
	 * @param context
	 *            Context used to access the stored password.
	 * @return True if a password is saved.
	 */
	public static boolean isPasswordSaved(Context context) {
		return password.isPasswordSaved(context);
	}

	/**
	 * @param listener
	 *            Ignored if null.
	 */
	public static void registerListener(IkarusRemoteControlPasswordListener listener) {
		synchronized (lock) {
			// A null listener is ignored, and duplicates are skipped so each listener is notified
			// once.
			if (listener == null)
				return;

			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	/**
	 * Saves the password and notifies the listeners.
	 * 
	 * @param context
	 *            Context used to access the stored password.
	 * @param aPlainTextPassword
	 *            Password to save in plain text.
	 */
	public static void savePassword(Context context, String aPlainTextPassword) {
		password.savePassword(context, aPlainTextPassword);

		notifyPasswordSaved();
	}

	/**
	 * @param listener
	 *            Ignored if null.
	 */
	public static void unregisterListener(IkarusRemoteControlPasswordListener listener) {
		synchronized (lock) {
			if (listener == null)
				return;

			listeners.remove(listener);
		}
	}
}
