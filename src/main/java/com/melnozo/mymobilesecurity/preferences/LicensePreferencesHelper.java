package com.melnozo.mymobilesecurity.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnozo.mymobilesecurity.application.MyMobileSecurityApp;

/**
 * EULA acceptance, the install referral link and the licence state kept on the device.
 */
public class LicensePreferencesHelper {
    public static final String KEY_EULA_ACCEPTED = "eula_accepted";
    public static final String KEY_REFERRAL_LINK = "referral_link";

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
        return prefs.getBoolean(KEY_EULA_ACCEPTED, false);
    }

    public void setEULAAccepted(boolean accepted) {
        prefs.edit().putBoolean(KEY_EULA_ACCEPTED, accepted).apply();
    }

    public String getReferralLink() {
        return prefs.getString(KEY_REFERRAL_LINK, null);
    }

    public void setReferralLink(String referralLink) {
        prefs.edit().putString(KEY_REFERRAL_LINK, referralLink).apply();
    }
}
