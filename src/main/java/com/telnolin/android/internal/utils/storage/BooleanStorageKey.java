/*
 * Reads and writes a boolean under its key in the shared StorageKey preferences file. get returns
 * defaultValue when the key is absent, and set writes synchronously through commit.
 */
package com.telnolin.android.internal.utils.storage;

import android.content.Context;

public final class BooleanStorageKey extends StorageKey<Boolean> {

    public BooleanStorageKey(final String key, final boolean defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public Boolean get(final Context context) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    @Override
    public void set(final Context context, final Boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }
}
