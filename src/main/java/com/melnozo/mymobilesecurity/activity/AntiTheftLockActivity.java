/*
 * Shows a lock screen that stays up until the anti-theft password is entered. getLayoutId supplies
 * the layout, and doOnCreate binds the views and installs the OK handler. A matching password
 * releases the device lock, clears the phase-one update flag, re-initializes the anti-theft
 * controller and closes the screen.
 */
package com.melnozo.mymobilesecurity.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telnolin.android.theftprotection.IkarusDeviceLocker;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiTheftController;
import com.melnozo.mymobilesecurity.preferences.GeneralPreferencesHelper;

public class AntiTheftLockActivity extends IkarusDeviceLocker.OldPasswordActivity {

    private AntiTheftController antiTheftController;

    private Button okButton;
    private TextView lockModeSecondsText;
    private EditText passwordEditText;

    @Override
    public int getLayoutId() {
        return R.layout.activity_anti_theft_lock;
    }

    @Override
    public void doOnCreate() {
        // The base locker's setup runs first, before bindViews looks up views in the layout it
        // supplies.
        super.doOnCreate();

        antiTheftController = AntiTheftController.getInstance(AntiTheftLockActivity.this);
        bindViews();
        setupOkButtonListener();
    }

    private void setupOkButtonListener() {
        okButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // Surrounding whitespace is trimmed before the check, so " 1234 " is compared as
                // "1234"; a blank or whitespace-only entry returns without checking anything.
                String password = passwordEditText.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    return;
                }
                // A wrong password does nothing: no message, no attempt count, and the screen
                // stays up.
                if (antiTheftController.checkPassword(password)) {
                    // After unlocking, the phase-one flag is reset and the controller is
                    // re-initialized before the screen closes.
                    IkarusDeviceLocker.unlock();
                    GeneralPreferencesHelper.getInstance(AntiTheftLockActivity.this).setUpdatedFromPhaseONE(false);
                    AntiTheftController.getInstance(AntiTheftLockActivity.this).initialize();
                    finish();
                }
            }
        });
    }


    private void bindViews() {
        okButton = findViewById(R.id.ok_button);
        lockModeSecondsText = findViewById(R.id.lock_mode_seconds);
        passwordEditText = findViewById(R.id.enter_anti_theft_password_demo);
    }
}
