/*
 * Keeps EULA acceptance, the referral link, the licence and the next check time in one private
 * SharedPreferences file, behind a static instance built on first use from the application
 * context. Gson stores the licence as one JSON string and rebuilds it on every read, so a License
 * changed in memory is saved only when it is passed back to setLicense.
 */
package com.melnozo.mymobilesecurity.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.melnozo.mymobilesecurity.application.MyMobileSecurityApp;
import com.melnozo.mymobilesecurity.model.License;

/**
 * EULA acceptance, the install referral link and the licence state kept on the device.
 */
public class LicensePreferencesHelper {
    public static final String KEY_EULA_ACCEPTED = "eula_accepted";
    public static final String KEY_REFERRAL_LINK = "referral_link";
    public static final String KEY_LICENSE = "license";
    public static final String KEY_NEXT_LICENSE_CHECK = "next_license_check";

    public static final String prefsName = MyMobileSecurityApp.class.getName() + ".license";

    public static LicensePreferencesHelper instance = null;
    public final SharedPreferences prefs;

    public static LicensePreferencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LicensePreferencesHelper(context);
        }
        return instance;
    }

    public LicensePreferencesHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public boolean isEULAAccepted() {
        // False until setEULAAccepted(true) is stored, so a fresh install reads as not accepted.
        return prefs.getBoolean(KEY_EULA_ACCEPTED, false);
    }

    public void setEULAAccepted(boolean accepted) {
        prefs.edit().putBoolean(KEY_EULA_ACCEPTED, accepted).apply();
    }

    public String getReferralLink() {
        // Null until a referral link has been saved.
        return prefs.getString(KEY_REFERRAL_LINK, null);
    }

    public void setReferralLink(String referralLink) {
        prefs.edit().putString(KEY_REFERRAL_LINK, referralLink).apply();
    }

    /**
     * The licence kept on the device; a free licence without serial number until the server says
     * otherwise.
     */
    public License getLicense() {
        // A null string means setLicense has never run.
        String json = prefs.getString(KEY_LICENSE, null);
        // Each call returns a new object, either the default or one freshly parsed, so two reads
        // never share state.
        return json == null ? new License(0, null, License.TYPE_FREE, 0) : new Gson().fromJson(json, License.class);
    }

    public void setLicense(License license) {
        // Replaces the whole stored licence with the JSON of the object given; no single field can
        // be updated on its own.
        prefs.edit().putString(KEY_LICENSE, new Gson().toJson(license)).apply();
    }

    /**
     * Wall-clock time of the next licence status check; 0 until the first check ran.
     */
    public long getNextLicenseCheck() {
        return prefs.getLong(KEY_NEXT_LICENSE_CHECK, 0L);
    }

    public void setNextLicenseCheck(long time) {
        // The caller passes the absolute time of the next check; nothing here adds an interval to
        // it.
        prefs.edit().putLong(KEY_NEXT_LICENSE_CHECK, time).apply();
    }
}
