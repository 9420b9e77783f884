/*
 * Two string keys, both defaulting to null, under which the remote-control password is stored;
 * their names differ only in the _not_hashed suffix.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import com.telnolin.android.internal.utils.storage.StringStorageKey;

/**
 * Where {@link IkarusRemoteControlPassword} keeps its password.
 */
public final class RemoteControlPasswordStorageKeys {

	public static final StringStorageKey STORAGE_KEY_NOT_HASHED =
			new StringStorageKey("remotecontrol.password_not_hashed", null);
	public static final StringStorageKey STORAGE_KEY =
			new StringStorageKey("remotecontrol.password", null);
}
