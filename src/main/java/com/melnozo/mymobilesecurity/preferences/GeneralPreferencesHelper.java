/*
 * Stores general app flags in one private SharedPreferences file behind typed accessors and a
 * static instance created on first use. Unlike the other helpers it keeps the application context
 * itself, because isFirstInstall asks the PackageManager about this package. A default means the
 * value was never written: false for flags, -1 for the version code, null for the push token and 0
 * for the update time. Auto start is the exception, since initializeEulaDependencies fills it with
 * true.
 */
package com.melnozo.mymobilesecurity.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melnozo.mymobilesecurity.application.MyMobileSecurityApp;

/**
 * General app state: install phase, auto start, version code, push token and user registration.
 */
public class GeneralPreferencesHelper {
    public static final String KEY_UPDATED_FROM_PHASE_ONE = "updated_phase_from_phase_one";
    public static final String KEY_AUTO_START = "auto_start";
    public static final String KEY_APP_RECREATED = "app_recreated";
    public static final String KEY_APP_RUN_MANUALLY = "app_run_manually";
    public static final String KEY_LAST_CONNECTED = "last_connected";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_FCM_TOKEN_SENT = "fcm_token_sent";
    public static final String KEY_PUSH_TOKEN = "push_token";
    public static final String KEY_USER_REGISTERED = "user_registered";
    public static final String KEY_DATABASE_UPDATE_TIME = "database_update_time";

    public static final String prefsName = MyMobileSecurityApp.class.getName() + ".general";

    public static GeneralPreferencesHelper instance = null;
    /**
     * Holding the application context keeps the long-lived singleton from referencing an activity,
     * and it is also the context used for package lookups.
     */
    public final Context context;
    public final SharedPreferences prefs;

    public static GeneralPreferencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GeneralPreferencesHelper(context);
        }
        return instance;
    }

    public GeneralPreferencesHelper(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Lets callers tell a stored value apart from a getter's default, for example whether
     * KEY_AUTO_START was ever written.
     */
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * True while the installed package has never been updated over an earlier version.
     */
    public boolean isFirstInstall() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Equal times mean the package was never updated: installed at T and untouched gives T
            // == T and so true; a later update moves lastUpdateTime, and the result turns false.
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, the result counts as a first install.
            return true;
        }
    }

    public boolean isUpdatedFromPhaseONE() {
        return prefs.getBoolean(KEY_UPDATED_FROM_PHASE_ONE, false);
    }

    public void setUpdatedFromPhaseONE(boolean updated) {
        prefs.edit().putBoolean(KEY_UPDATED_FROM_PHASE_ONE, updated).apply();
    }

    public void setAppRecreated(boolean recreated) {
        prefs.edit().putBoolean(KEY_APP_RECREATED, recreated).apply();
    }

    /**
     * Settings that only make sense once the EULA is accepted get their defaults here; values
     * already stored are kept.
     */
    public void initializeEulaDependencies() {
        // The contains check keeps a value stored earlier, even false; only a missing key is set
        // to true.
        if (!prefs.contains(KEY_AUTO_START)) {
            prefs.edit().putBoolean(KEY_AUTO_START, true).apply();
        }
    }

    public boolean isAutoStart() {
        // Reads false before initializeEulaDependencies has run, and true after it unless false
        // was already stored.
        return prefs.getBoolean(KEY_AUTO_START, false);
    }

    public void setAppRunManually(boolean runManually) {
        prefs.edit().putBoolean(KEY_APP_RUN_MANUALLY, runManually).apply();
    }

    public void setLastConnected() {
        // Records System.currentTimeMillis(), in wall-clock milliseconds, over any earlier stamp.
        prefs.edit().putLong(KEY_LAST_CONNECTED, System.currentTimeMillis()).apply();
    }

    public int getVersionCode() {
        // -1 means no version code was ever stored, as on a first run, so any real version code
        // compares as different.
        return prefs.getInt(KEY_VERSION_CODE, -1);
    }

    public void setVersionCode(int versionCode) {
        prefs.edit().putInt(KEY_VERSION_CODE, versionCode).apply();
    }

    public boolean isFcmTokenSentToServer() {
        return prefs.getBoolean(KEY_FCM_TOKEN_SENT, false);
    }

    public void setIsFcmTokenSentToServer(boolean sent) {
        prefs.edit().putBoolean(KEY_FCM_TOKEN_SENT, sent).apply();
    }

    public String getPushToken() {
        return prefs.getString(KEY_PUSH_TOKEN, null);
    }

    public void setPushToken(String token) {
        prefs.edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    public boolean isUserSuccessfullyRegistered() {
        return prefs.getBoolean(KEY_USER_REGISTERED, false);
    }

    /**
     * Only ever stores true; this class gives no way to clear the registration flag.
     */
    public void setUserSucessfullyRegistered() {
        prefs.edit().putBoolean(KEY_USER_REGISTERED, true).apply();
    }

    public long getLastDatabaseUpdate() {
        // 0 means no database update time has been stored.
        return prefs.getLong(KEY_DATABASE_UPDATE_TIME, 0L);
    }

    public void setDatabaseUpdateTime(long time) {
        prefs.edit().putLong(KEY_DATABASE_UPDATE_TIME, time).apply();
    }
}
