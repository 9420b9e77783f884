/*
 * Stateless static helpers that query the platform's package, connectivity and telephony services,
 * format dates and times with the device's settings, and start the registration service when its
 * preconditions hold.
 */
package com.melnozo.mymobilesecurity.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.GeneralPreferencesHelper;
import com.melnozo.mymobilesecurity.service.RegisterIntentService;

import java.util.Date;
import java.util.Locale;

/**
 * Small device and formatting helpers shared by the screens and controllers.
 */
public class Helper {

    /**
     * "lock" becomes "Lock"; null and "" come back unchanged.
     */
    public static String capitalizeString(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Only the first character changes; Locale.ROOT keeps the result independent of the device
        // language, and the rest stays as given, so "lOCK" becomes "LOCK".
        return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    public static String getLogDateAsString(Context context, Date date) {
        // Date only, in the device's short date format, which follows the user's locale and
        // settings.
        return DateFormat.getDateFormat(context).format(date);
    }

    public static String getTimeScaned(Context context, long millis) {
        // Time of day only; the date part of millis is not shown.
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME);
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 stands for an unknown version when the app's own package cannot be looked up.
            return -1;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both yield false.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isSimCardSlotPresent(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no cellular radio, as on a Wi-Fi-only tablet, so
        // false is returned there.
        return manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isSimCardInserted(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts; an absent, locked or not yet ready SIM gives false.
        return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * An unknown package counts as not a system app.
     */
    public static boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // Updated system apps carry FLAG_UPDATED_SYSTEM_APP, so they count as system apps too.
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends the user's details to the server once: only while the user is not registered there
     * and an e-mail is saved.
     */
    public static void registerUserEmail(Context context) {
        if (!GeneralPreferencesHelper.getInstance(context).isUserSuccessfullyRegistered()
                && !TextUtils.isEmpty(AntiThiefPreferencesHelper.getInstance(context).getEmail())) {
            // A service started this way must call startForeground soon after it starts, or the
            // platform stops it.
            ContextCompat.startForegroundService(context, new Intent(context, RegisterIntentService.class));
        }
    }
}
