/*
 * Reads and writes an int under its key in the shared StorageKey preferences. An absent key reads
 * as defaultValue, and set commits, so the value is stored once set returns.
 */
package com.telnolin.android.internal.utils.storage;

import android.content.Context;

public final class IntegerStorageKey extends StorageKey<Integer> {

    public IntegerStorageKey(final String key, final int defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public Integer get(final Context context) {
        return preferences(context).getInt(key, defaultValue);
    }

    @Override
    public void set(final Context context, final Integer value) {
        preferences(context).edit().putInt(key, value).commit();
    }
}
