/*
 * Records scan and database-update events in two private SharedPreferences files, one for scans
 * and one for database updates, and reads them back. Each writer stores an event constant under
 * the decimal string of a millisecond time, either passed in or read from the clock, and saves it
 * with apply, which queues the disk write. getLastLog finds the newest scan event by sorting the
 * keys as strings. getAll merges both files into one map. One shared helper is built lazily by
 * getInstance and kept in a public static field.
 */
package com.melnozo.mymobilesecurity.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnozo.mymobilesecurity.application.MyMobileSecurityApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LogPreferencesHelper {
    public static final String LOG_SCAN_INTERRUPTED = "scan_interrupted";
    public static final String LOG_SCAN_COMPLETED_UNINTERRUPTED = "scan_completed_uninterrupted";
    public static final String LOG_SCAN_STARTED = "scan_started";
    public static final String LOG_SCAN_AUTO_STARTED = "scan_started_auto";
    public static final String LOG_SCAN_FULL_STARTED = "scan_started_full";
    public static final String LOG_SCAN_CUSTOM_STARTED = "scan_started_custom";

    public static final String LOG_DB_UPDATE_STARTED = "db_update_started";
    public static final String LOG_DB_UPDATE_COMPLETED = "db_update_completed";

    /**
     * Stays null until the first getInstance call, then holds the helper that every later call
     * returns.
     */
    public static LogPreferencesHelper instance = null;
    public final SharedPreferences scanLogPrefs;
    public final SharedPreferences dbLogPrefs;

    /**
     * Both file names start with the app class name and differ only in their suffix, so scan and
     * database events never share a file.
     */
    public static final String scanLogPrefsName = MyMobileSecurityApp.class.getName() + ".scan_log";
    public static final String dbLogPrefsName = MyMobileSecurityApp.class.getName() + ".db_log";

    /**
     * Only the context passed on the first call is used to open the files; contexts passed on
     * later calls are ignored.
     */
    public static LogPreferencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogPreferencesHelper(context);
        }
        return instance;
    }

    /**
     * Both files are opened once here in MODE_PRIVATE, and every writer and reader reuses the two
     * handles.
     */
    public LogPreferencesHelper(Context context) {
        scanLogPrefs = context.getSharedPreferences(scanLogPrefsName,
                Context.MODE_PRIVATE);
        dbLogPrefs = context.getSharedPreferences(dbLogPrefsName,
                Context.MODE_PRIVATE);
    }

    public void scanStartAt(long time) {
        // The key is the time as a decimal string, so 1700000012345 becomes "1700000012345". A
        // second event at the same millisecond in the same file replaces the first one.
        scanLogPrefs.edit().putString(String.valueOf(time), LOG_SCAN_STARTED).apply();
    }

    public void scanStartAutoAt(long time) {
        scanLogPrefs.edit().putString(String.valueOf(time), LOG_SCAN_AUTO_STARTED).apply();
    }

    public void scanStartFullAt(long time) {
        scanLogPrefs.edit().putString(String.valueOf(time), LOG_SCAN_FULL_STARTED).apply();
    }

    public void scanStartCustomAt(long time) {
        scanLogPrefs.edit().putString(String.valueOf(time), LOG_SCAN_CUSTOM_STARTED).apply();
    }

    public void scanCompletedUnInterrupted() {
        // Takes the time from the clock instead of from the caller, so it can overwrite a start
        // event only if both land in the same millisecond.
        scanLogPrefs.edit().putString(String.valueOf(System.currentTimeMillis()), LOG_SCAN_COMPLETED_UNINTERRUPTED).apply();
    }

    public void scanInterrupted() {
        scanLogPrefs.edit().putString(String.valueOf(System.currentTimeMillis()), LOG_SCAN_INTERRUPTED).apply();
    }

    public void dbUpdateStarted() {
        dbLogPrefs.edit().putString(String.valueOf(System.currentTimeMillis()), LOG_DB_UPDATE_STARTED).apply();
    }

    public void dbUpdateCompleted(long time) {
        dbLogPrefs.edit().putString(String.valueOf(time), LOG_DB_UPDATE_COMPLETED).apply();
    }

    /**
     * Returns the value stored under the greatest key, or null when the scan file is empty or that
     * value is not a String.
     */
    public String getLastLog()
    {
        Map<String,?> entries = scanLogPrefs.getAll();

        ArrayList<String> sortedKeys = new ArrayList<String>();
        int size = entries.size();
        if(size>0)
        {
            Object[] keyArray = entries.keySet().toArray();
            for(int i = 0; i < entries.keySet().size(); i++)
                sortedKeys.add(keyArray[i].toString());
            // String order matches time order only while all keys have the same number of digits:
            // "1700000000000" sorts before "1700000012345".
            Collections.sort(sortedKeys);
            // After the sort, size - 1 is the index of the greatest key.
            Object lastEvent = entries.get(sortedKeys.get(size - 1));
            if(lastEvent instanceof String) {
                return (String) lastEvent;
            }
        }
        return null;
    }

    /**
     * Copies the scan entries first and the database entries second, so a key found in both files
     * ends up with the database value.
     */
    public Map getAll(){
        Map<String,?> scan = scanLogPrefs.getAll();
        Map<String,?> db = dbLogPrefs.getAll();

        Map<String,Object> map = new HashMap<String, Object>();

        if(scan != null && scan.size()>0)
        {
            Object[] keys = scan.keySet().toArray();
            for(int i = 0; i < scan.keySet().size(); i++)
                map.put(keys[i].toString(), scan.get(keys[i].toString()));
        }

        if(db != null && db.size()>0)
        {
            Object[] keys = db.keySet().toArray();
            for(int i = 0; i < db.keySet().size(); i++)
                map.put(keys[i].toString(), db.get(keys[i].toString()));
        }
        return map;
    }
}
