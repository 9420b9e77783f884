/*
 * Hosts the license reminder fragment. When the fragment reports a successful purchase, the
 * activity refreshes the notification status and then closes.
 */
package com.melnozo.mymobilesecurity.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.NotificationController;
import com.melnozo.mymobilesecurity.fragment.LicenseReminderFragment;

import timber.log.Timber;

public class LicenseReminderActivity extends BaseTopLevelActivity implements
        LicenseReminderFragment.Callback {

    public LicenseReminderFragment reminderFragment;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Timber.d("onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        // Only logs the codes before forwarding the result to super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBillingSuccess() {
        NotificationController.getInstance(this).refreshNotificationStatus();
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license_reminder);
        reminderFragment = (LicenseReminderFragment) getSupportFragmentManager().
                findFragmentById(R.id.license_reminder_frg);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.drawable.logo_orange);
        }

        // If the layout does not already hold the fragment, a new one is placed in the
        // license_reminder_frg container. The transaction goes on the back stack, so Back removes
        // the fragment before it closes the activity.
        if (reminderFragment == null) {
            reminderFragment = new LicenseReminderFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.license_reminder_frg, reminderFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

}
