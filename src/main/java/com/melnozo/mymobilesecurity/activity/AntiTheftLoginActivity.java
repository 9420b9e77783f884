package com.melnozo.mymobilesecurity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiTheftController;
import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;

/**
 * Asks for the anti-theft password. The extra "layout_style" is 0 when opened from the dashboard
 * button and 1 from the "remote commands off" alert. The right password opens the reporting number
 * screen while none is saved, else the options.
 */
public class AntiTheftLoginActivity extends BaseSideMenuActivity {

    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(R.layout.activity_anti_theft_login);

        if (getIntent().getIntExtra("layout_style", 0) == 1) {
            ((TextView) findViewById(R.id.login_text)).setText(R.string.login_text_remote_off);
        }
        passwordText = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(v -> login());
    }

    private void login() {
        String password = passwordText.getText().toString().trim();
        if (password.isEmpty()) {
            Toast.makeText(this, R.string.login_error_empty, Toast.LENGTH_LONG).show();
            return;
        }
        if (!AntiTheftController.getInstance(this).checkPassword(password)) {
            passwordText.setText("");
            Toast.makeText(this, R.string.login_error_wrong, Toast.LENGTH_LONG).show();
            return;
        }
        Class<?> next = AntiThiefPreferencesHelper.getInstance(this).isReportingNumberSaved()
                ? AntiTheftOptionsActivity.class : AntiTheftReportingNumberActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
