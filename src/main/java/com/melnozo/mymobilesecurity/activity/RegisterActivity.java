/*
 * Validates the registration form and then, in order: saves the anti-theft password, stores name
 * and e-mail, marks the EULA accepted and resets the device admin receiver's enabled state. It
 * then initializes the engine through BaseApp, starts the registration service and opens the
 * dashboard. Each validation failure shows a toast and returns before anything is stored. The
 * password is saved first, so a password the locker rejects stops registration before the profile
 * or the EULA flag is written.
 */
package com.melnozo.mymobilesecurity.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.application.BaseApp;
import com.melnozo.mymobilesecurity.controller.AntiTheftController;
import com.melnozo.mymobilesecurity.controller.LogController;
import com.melnozo.mymobilesecurity.intent.DashboardIntent;
import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LicensePreferencesHelper;
import com.melnozo.mymobilesecurity.service.RegisterIntentService;
import com.telnolin.android.theftprotection.IkarusDeviceLocker;
import com.telnolin.android.theftprotection.IllegalIkarusDeviceLockerPasswordException;

/**
 * First run: the user's name, e-mail and anti-theft password, and the EULA. Registering accepts
 * the EULA, runs the setup that waits for it and sends the details to the server.
 */
public class RegisterActivity extends BaseTopLevelActivity {

    private EditText nameText;
    private EditText emailText;
    private EditText passwordText;
    private EditText passwordRepeatText;
    private CheckBox eulaCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(R.layout.activity_register);

        nameText = findViewById(R.id.register_name);
        emailText = findViewById(R.id.register_email);
        passwordText = findViewById(R.id.register_password);
        passwordRepeatText = findViewById(R.id.register_password_repeat);
        eulaCheckBox = findViewById(R.id.register_eula);
        findViewById(R.id.register_button).setOnClickListener(v -> register());
    }

    private void register() {
        String name = nameText.getText().toString().trim();
        String email = emailText.getText().toString().trim();
        // Unlike name and e-mail, the password is not trimmed, so spaces count and must match
        // exactly in the repeat field.
        String password = passwordText.getText().toString();
        // The repeat field is only checked for emptiness here. A differing value is caught by the
        // next check.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password)
                || passwordRepeatText.length() == 0) {
            Toast.makeText(this, R.string.register_error_empty, Toast.LENGTH_LONG).show();
            return;
        }
        if (!password.equals(passwordRepeatText.getText().toString())) {
            Toast.makeText(this, R.string.register_error_password_mismatch, Toast.LENGTH_LONG).show();
            return;
        }
        if (!eulaCheckBox.isChecked()) {
            Toast.makeText(this, R.string.register_error_eula, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // savePassword throws IllegalIkarusDeviceLockerPasswordException for a password the
            // device locker refuses. At that point nothing else has been written.
            AntiTheftController.getInstance(this).savePassword(password);
        } catch (IllegalIkarusDeviceLockerPasswordException e) {
            Toast.makeText(this, R.string.register_error_password_illegal, Toast.LENGTH_LONG).show();
            return;
        }
        AntiThiefPreferencesHelper antiThiefPreferences = AntiThiefPreferencesHelper.getInstance(this);
        antiThiefPreferences.setName(name);
        antiThiefPreferences.setEmail(email);
        // The EULA flag is set before initIkarus runs, since that setup waits for the accepted
        // EULA.
        LicensePreferencesHelper.getInstance(this).setEULAAccepted(true);
        LogController.log("User registered");

        // BaseApp disables the device admin receiver while the EULA is not accepted.
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, IkarusDeviceLocker.Receiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        BaseApp.getInstance(this).initIkarus();

        // ContextCompat uses startForegroundService on Android 8 and later and startService below
        // that. On newer versions the service must then call startForeground promptly.
        ContextCompat.startForegroundService(this, new Intent(this, RegisterIntentService.class));
        startActivity(new DashboardIntent(this));
        // Registration finishes, so going back from the dashboard does not reopen the form.
        finish();
    }
}
