/*
 * Base of the typed keys: each subclass pairs a key name with a default and keeps its value in the
 * one preferences file named PREFERENCES_NAME, obtained through preferences on every call. The
 * newInstance overloads pick the subclass from the type of the default value. remove deletes the
 * key, so the next get returns the default again.
 */
package com.telnolin.android.internal.utils.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A typed value kept under one key in the SDK's shared preferences.
 */
public abstract class StorageKey<T> {

    public static final String PREFERENCES_NAME = "com.telnolin.android.storage";

    public final String key;
    public final T defaultValue;

    protected StorageKey(final String key, final T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public static BooleanStorageKey newInstance(final String key, final boolean defaultValue) {
        return new BooleanStorageKey(key, defaultValue);
    }

    public static StringStorageKey newInstance(final String key, final String defaultValue) {
        return new StringStorageKey(key, defaultValue);
    }

    public static IntegerStorageKey newInstance(final String key, final int defaultValue) {
        return new IntegerStorageKey(key, defaultValue);
    }

    public static SharedPreferences preferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public abstract T get(Context context);

    public abstract void set(Context context, T value);

    /**
     * commit writes before returning, as every subclass's set does, so the key is gone once remove
     * returns.
     */
    public final void remove(final Context context) {
        preferences(context).edit().remove(key).commit();
    }
}
