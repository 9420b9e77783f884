package com.telnolin.android.internal.smsblacklist;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.PhoneNumberNormalizer;

/**
 * Stores the blacklist in its own shared preferences: one entry per normalized phone number, whose
 * value is the number's hit count.
 */
public final class SmsBlacklistManager {
    public static final String PREFERENCES_NAME = "com.telnolin.android.smsblacklist";
    public static final Object lock = new Object();
    public static SharedPreferences preferences;

    public static void initialize(Context context) {
        synchronized (lock) {
            preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
    }

    /** A number already on the list keeps its hit count. */
    public static void addToBlacklist(String phoneNumber) {
        synchronized (lock) {
            if (!preferences.contains(phoneNumber)) {
                preferences.edit().putInt(phoneNumber, 0).commit();
            }
        }
    }

    public static void deleteFromBlacklist(String phoneNumber) {
        synchronized (lock) {
            preferences.edit().remove(phoneNumber).commit();
        }
    }

    public static void clearBlacklist() {
        synchronized (lock) {
            preferences.edit().clear().commit();
        }
    }

    public static boolean isBlacklisted(String phoneNumber) {
        synchronized (lock) {
            return preferences.contains(PhoneNumberNormalizer.normalize(phoneNumber));
        }
    }

    /** Counts one withheld SMS for a number on the list; other numbers are ignored. */
    public static void recordHit(String phoneNumber) {
        String key = PhoneNumberNormalizer.normalize(phoneNumber);
        synchronized (lock) {
            if (preferences.contains(key)) {
                preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).commit();
            }
        }
    }

    /** Items ordered by phone number. */
    public static List<InternalBlacklistItem> getBlacklist() {
        List<InternalBlacklistItem> items = new ArrayList<InternalBlacklistItem>();
        synchronized (lock) {
            for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(preferences.getAll()).entrySet()) {
                items.add(new InternalBlacklistItem(entry.getKey(), (Integer) entry.getValue()));
            }
        }
        return items;
    }

    /** 0 for a number that is not on the list. */
    public static int getBlacklistHitCount(String phoneNumber) {
        synchronized (lock) {
            return preferences.getInt(PhoneNumberNormalizer.normalize(phoneNumber), 0);
        }
    }

    /** The sum of the hit counts of the numbers now on the list. */
    public static int getBlacklistHitCountTotal() {
        int total = 0;
        for (InternalBlacklistItem item : getBlacklist()) {
            total += item.hitCount;
        }
        return total;
    }
}
