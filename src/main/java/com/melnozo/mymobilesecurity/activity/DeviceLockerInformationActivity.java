/*
 * Tells the user the device is locked and adds the owner's saved name and e-mail when an e-mail is
 * stored. The unlock button hands over to the lock screen.
 */
package com.melnozo.mymobilesecurity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;

/**
 * Shown when the device is locked: says so, names the owner and leads to the password screen.
 */
public class DeviceLockerInformationActivity extends BaseTopLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(R.layout.activity_device_locker_information);

        AntiThiefPreferencesHelper preferences = AntiThiefPreferencesHelper.getInstance(this);
        // The owner line is only set when the e-mail is non-empty. The name is used as it is
        // stored, giving "name <e-mail>" in the formatted string; otherwise the layout's own text
        // stays.
        if (!TextUtils.isEmpty(preferences.getEmail())) {
            ((TextView) findViewById(R.id.device_locked_owner)).setText(getString(R.string.device_locked_owner,
                    preferences.getName() + " <" + preferences.getEmail() + ">"));
        }
        findViewById(R.id.device_locked_unlock).setOnClickListener(v -> {
            // This screen finishes as the lock screen starts, so going back from the lock screen
            // does not return to this notice.
            startActivity(new Intent(this, AntiTheftLockActivity.class));
            finish();
        });
    }
}
