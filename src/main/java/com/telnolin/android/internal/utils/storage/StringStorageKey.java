/*
 * Reads and writes a string under its key in the shared StorageKey preferences. An absent key
 * reads as defaultValue, which may be null, and set commits before returning.
 */
package com.telnolin.android.internal.utils.storage;

import android.content.Context;

public final class StringStorageKey extends StorageKey<String> {

    public StringStorageKey(final String key, final String defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public String get(final Context context) {
        return preferences(context).getString(key, defaultValue);
    }

    @Override
    public void set(final Context context, final String value) {
        preferences(context).edit().putString(key, value).commit();
    }
}
