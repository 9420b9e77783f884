/*
 * Wraps one private SharedPreferences file, named after the application class plus .anti_theft, in
 * typed getters and setters with one key each. A lazily built static instance is shared, and any
 * context may be passed because only its application context is used. Every boolean defaults to
 * false and every string to null, so each anti-theft feature reads as off until its setter runs.
 * Writes use apply(): later reads see the new value at once, and the save to disk happens in the
 * background.
 */
package com.melnozo.mymobilesecurity.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melnozo.mymobilesecurity.application.MyMobileSecurityApp;

/**
 * Anti-theft settings: remote control, the lock, alarm and reset flags, the reporting number and
 * the registered user's name and e-mail.
 */
public class AntiThiefPreferencesHelper {
    public static final String KEY_REMOTE_COMMAND_ENABLED = "remote_command_enabled";
    public static final String KEY_LOCK_ENABLED = "lock_enabled";
    public static final String KEY_ALARM_ENABLED = "alarm_enabled";
    public static final String KEY_RESET_ENABLED = "reset_enabled";
    public static final String KEY_REPORTING_NUMBER = "reporting_number";
    public static final String KEY_NAME = "name";
    public static final String KEY_EMAIL = "email";

    public static final String prefsName = MyMobileSecurityApp.class.getName() + ".anti_theft";

    /**
     * Created on the first getInstance call and reused afterwards; later calls ignore their
     * context. The constructor is public as well, but a second object gets the same preferences
     * file.
     */
    public static AntiThiefPreferencesHelper instance = null;
    public final SharedPreferences prefs;

    public static AntiThiefPreferencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AntiThiefPreferencesHelper(context);
        }
        return instance;
    }

    public AntiThiefPreferencesHelper(Context context) {
        // Taking the application context means the stored singleton keeps no activity referenced.
        prefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public boolean isRemoteCommandEnabled() {
        return prefs.getBoolean(KEY_REMOTE_COMMAND_ENABLED, false);
    }

    public void enableRemoteControl(boolean enabled) {
        prefs.edit().putBoolean(KEY_REMOTE_COMMAND_ENABLED, enabled).apply();
    }

    public boolean isLockEnabled() {
        return prefs.getBoolean(KEY_LOCK_ENABLED, false);
    }

    public void enableLock(boolean enabled) {
        prefs.edit().putBoolean(KEY_LOCK_ENABLED, enabled).apply();
    }

    public boolean isAlarmEnabled() {
        return prefs.getBoolean(KEY_ALARM_ENABLED, false);
    }

    public void enableAlarm(boolean enabled) {
        prefs.edit().putBoolean(KEY_ALARM_ENABLED, enabled).apply();
    }

    public boolean isResetEnabled() {
        return prefs.getBoolean(KEY_RESET_ENABLED, false);
    }

    public void enableReset(boolean enabled) {
        prefs.edit().putBoolean(KEY_RESET_ENABLED, enabled).apply();
    }

    public String getReportingNumber() {
        // Null until a number has been saved.
        return prefs.getString(KEY_REPORTING_NUMBER, null);
    }

    public void setReportingNumber(String number) {
        prefs.edit().putString(KEY_REPORTING_NUMBER, number).apply();
    }

    /**
     * False for null and for an empty string alike, so saving "" reads the same as never saving a
     * number.
     */
    public boolean isReportingNumberSaved() {
        return !TextUtils.isEmpty(getReportingNumber());
    }

    public String getName() {
        // Null until setName has stored a value; the same holds for getEmail.
        return prefs.getString(KEY_NAME, null);
    }

    public void setName(String name) {
        prefs.edit().putString(KEY_NAME, name).apply();
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, null);
    }

    public void setEmail(String email) {
        prefs.edit().putString(KEY_EMAIL, email).apply();
    }
}
