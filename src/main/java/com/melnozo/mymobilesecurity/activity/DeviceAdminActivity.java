/*
 * Re-registers the app as a device administrator on creation: it first removes the current admin
 * status, then requests it again with request code 1. Back simply closes the activity.
 */
package com.melnozo.mymobilesecurity.activity;

import android.app.Activity;
import android.os.Bundle;

import com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl;

public class DeviceAdminActivity extends Activity {

    public final int adminRequestCode = 1;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IkarusDeviceAdminstratorControl.removeAppAsDeviceAdministrator(this);
        IkarusDeviceAdminstratorControl.setAppAsDeviceAdministrator(this, adminRequestCode);
    }
}
