/*
 * Keeps antivirus state in two private SharedPreferences files. prefs holds scan bookkeeping, the
 * regular-scan choice and the database-update flags; in this class threatPrefs is written only by
 * saveInfection, so its content is the threat log. A static instance is built on first use from
 * the application context and then shared. The getters' defaults make a fresh install read as
 * never scanned and never updated: first-scan and first-update are true, and times and counters
 * are 0. Writes go through apply(), so they are visible to reads at once and saved to disk in the
 * background.
 */
package com.melnozo.mymobilesecurity.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnozo.mymobilesecurity.application.MyMobileSecurityApp;

import java.util.Map;

/**
 * Antivirus state: scan bookkeeping, the regular-scan schedule, the database update alarms and
 * flags, and the threat log (one entry per infected item, in its own file).
 */
public class AntivirusPreferencesHelper {
    public static final String KEY_APP_STOPPED = "app_stopped";
    public static final String KEY_PAUSE_SCAN_FOR_DATABASE_UPDATE = "pause_scan_for_database_update";
    public static final String KEY_LAST_AUTO_SCAN = "last_auto_scan";
    public static final String KEY_REGULAR_SCAN_OPTION = "regular_scan_option";
    public static final String KEY_REGULAR_SCAN_TIME = "regular_scan_time";
    public static final String KEY_FIRST_SCAN = "first_scan";
    public static final String KEY_LAST_SCAN = "last_scan";
    public static final String KEY_PREVIOUS_SCAN_FILES = "previous_scan_files";
    public static final String KEY_PREVIOUS_SCAN_APPS = "previous_scan_apps";
    public static final String KEY_PREVIOUS_SCAN_WEB = "previous_scan_web";
    public static final String KEY_DAILY_ALARM_STARTED = "daily_alarm_started";
    public static final String KEY_DELAY_ALARM_STARTED = "delay_alarm_started";
    public static final String KEY_DATABASE_UPDATE_FAILED = "database_update_failed";
    public static final String KEY_FIRST_DATABASE_UPDATE = "first_database_update";
    public static final String KEY_SILENT_UPDATE = "silent_update";

    /**
     * Values of the regular-scan option: every 15 days, weekly, or never.
     */
    public static final int REGULAR_SCAN_15_DAYS = 0;
    public static final int REGULAR_SCAN_WEEKLY = 1;
    public static final int REGULAR_SCAN_OFF = 2;

    public static final String prefsName = MyMobileSecurityApp.class.getName() + ".antivirus";
    /**
     * A separate file lets getAllThreats return threat entries without any of the settings above.
     */
    public static final String threatPrefsName = MyMobileSecurityApp.class.getName() + ".threats";

    /**
     * Set by the first getInstance call; later calls ignore the context they pass.
     */
    public static AntivirusPreferencesHelper instance = null;
    public final SharedPreferences prefs;
    public final SharedPreferences threatPrefs;

    public static AntivirusPreferencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AntivirusPreferencesHelper(context);
        }
        return instance;
    }

    public AntivirusPreferencesHelper(Context context) {
        Context appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Both files come from the application context, so the long-lived singleton keeps no
        // activity referenced.
        threatPrefs = appContext.getSharedPreferences(threatPrefsName, Context.MODE_PRIVATE);
    }

    public boolean isAppStopped() {
        return prefs.getBoolean(KEY_APP_STOPPED, false);
    }

    public void stopApp(boolean stopped) {
        prefs.edit().putBoolean(KEY_APP_STOPPED, stopped).apply();
    }

    /**
     * Writes the key that shouldRedoScanAfterDatabaseUpdate reads, so pausing a scan for an update
     * and redoing it afterwards share one flag.
     */
    public void setPauseScanForDatabaseUpdate(boolean paused) {
        prefs.edit().putBoolean(KEY_PAUSE_SCAN_FOR_DATABASE_UPDATE, paused).apply();
    }

    public boolean shouldRedoScanAfterDatabaseUpdate() {
        return prefs.getBoolean(KEY_PAUSE_SCAN_FOR_DATABASE_UPDATE, false);
    }

    /**
     * The caller chooses what an absent value means, for example 0 for never or the current time
     * for now; getRegularScanTime works the same way.
     */
    public long getLastAutoScan(long defaultValue) {
        return prefs.getLong(KEY_LAST_AUTO_SCAN, defaultValue);
    }

    public void setLastAutoScan(long time) {
        prefs.edit().putLong(KEY_LAST_AUTO_SCAN, time).apply();
    }

    /**
     * Falls back to REGULAR_SCAN_WEEKLY (1) when nothing is stored; setRegularScanOption stores
     * whatever int it gets without checking it against the three constants.
     */
    public int getRegularScanOption() {
        return prefs.getInt(KEY_REGULAR_SCAN_OPTION, REGULAR_SCAN_WEEKLY);
    }

    public void setRegularScanOption(int option) {
        prefs.edit().putInt(KEY_REGULAR_SCAN_OPTION, option).apply();
    }

    public long getRegularScanTime(long defaultValue) {
        return prefs.getLong(KEY_REGULAR_SCAN_TIME, defaultValue);
    }

    public void setRegularScanTime(long time) {
        prefs.edit().putLong(KEY_REGULAR_SCAN_TIME, time).apply();
    }

    /**
     * Stays true until setFirstScan(false) is stored, so a fresh install counts as not yet
     * scanned.
     */
    public boolean isFirstScan() {
        return prefs.getBoolean(KEY_FIRST_SCAN, true);
    }

    public void setFirstScan(boolean firstScan) {
        prefs.edit().putBoolean(KEY_FIRST_SCAN, firstScan).apply();
    }

    /**
     * 0 means no scan time has been stored.
     */
    public long getLastScan() {
        return prefs.getLong(KEY_LAST_SCAN, 0L);
    }

    public void setLastScan(long time) {
        prefs.edit().putLong(KEY_LAST_SCAN, time).apply();
    }

    /**
     * All three previous-scan counters start at 0, and their setters overwrite them; nothing here
     * adds to them.
     */
    public int getPreviousScanFilesCounter() {
        return prefs.getInt(KEY_PREVIOUS_SCAN_FILES, 0);
    }

    public void setPreviousScanFilesCounter(int count) {
        prefs.edit().putInt(KEY_PREVIOUS_SCAN_FILES, count).apply();
    }

    public int getPreviousScanAppsCounter() {
        return prefs.getInt(KEY_PREVIOUS_SCAN_APPS, 0);
    }

    public void setPreviousScanAppsCounter(int count) {
        prefs.edit().putInt(KEY_PREVIOUS_SCAN_APPS, count).apply();
    }

    public int getPreviousScanWebMonitorCounter() {
        return prefs.getInt(KEY_PREVIOUS_SCAN_WEB, 0);
    }

    public void setPreviousScanWebMonitorCounter(int count) {
        prefs.edit().putInt(KEY_PREVIOUS_SCAN_WEB, count).apply();
    }

    public boolean isDailyAlarmStarted() {
        return prefs.getBoolean(KEY_DAILY_ALARM_STARTED, false);
    }

    /**
     * Sets the flag that isDailyAlarmStarted reads; setDelayUpdateStart pairs with
     * isDelayAlarmStarted in the same way.
     */
    public void setDailyUpdateStart(boolean started) {
        prefs.edit().putBoolean(KEY_DAILY_ALARM_STARTED, started).apply();
    }

    public boolean isDelayAlarmStarted() {
        return prefs.getBoolean(KEY_DELAY_ALARM_STARTED, false);
    }

    public void setDelayUpdateStart(boolean started) {
        prefs.edit().putBoolean(KEY_DELAY_ALARM_STARTED, started).apply();
    }

    public boolean hasDatabaseUpdateFailed() {
        return prefs.getBoolean(KEY_DATABASE_UPDATE_FAILED, false);
    }

    public void setDatabaseUpdateFailed(boolean failed) {
        prefs.edit().putBoolean(KEY_DATABASE_UPDATE_FAILED, failed).apply();
    }

    /**
     * Defaults to true, so the very first database update is recognised before anything has been
     * stored.
     */
    public boolean isFirstDatabaseUpdate() {
        return prefs.getBoolean(KEY_FIRST_DATABASE_UPDATE, true);
    }

    public void setFirstDatabaseUpdate(boolean first) {
        prefs.edit().putBoolean(KEY_FIRST_DATABASE_UPDATE, first).apply();
    }

    public boolean isSilentUpdate() {
        return prefs.getBoolean(KEY_SILENT_UPDATE, false);
    }

    public void setSilentUpdate(boolean silent) {
        prefs.edit().putBoolean(KEY_SILENT_UPDATE, silent).apply();
    }

    /**
     * Keyed by package name or file path; each value reads "<millis>:<signature>".
     */
    public void saveInfection(String key, String value) {
        // putString replaces any entry under the same key, so an item detected again keeps only
        // its latest value and does not gain a second entry.
        threatPrefs.edit().putString(key, value).apply();
    }

    /**
     * Null when nothing was saved under this key.
     */
    public String getThreat(String key) {
        return threatPrefs.getString(key, null);
    }

    /**
     * Returns every entry of the threat file under the key it was saved with; an empty file gives
     * an empty map. The SharedPreferences contract says the returned map must not be modified.
     */
    public Map<String, ?> getAllThreats() {
        return threatPrefs.getAll();
    }
}
