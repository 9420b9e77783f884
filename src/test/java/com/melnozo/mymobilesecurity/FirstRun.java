/*
 * Drives the registration screen the way a user would. It fills in the name, e-mail and password
 * twice, ticks the licence box and clicks the button, then returns the screen so a test can check
 * whether it finished or what it started.
 */
package com.melnozo.mymobilesecurity;

import android.widget.CheckBox;
import android.widget.EditText;

import com.melnozo.mymobilesecurity.activity.RegisterActivity;

import org.robolectric.Robolectric;

/**
 * The first run as the user goes through it: the registration screen filled in and sent.
 */
public final class FirstRun {

    public static RegisterActivity register(String name, String email, String password) {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.register_name)).setText(name);
        ((EditText) screen.findViewById(R.id.register_email)).setText(email);
        ((EditText) screen.findViewById(R.id.register_password)).setText(password);
        ((EditText) screen.findViewById(R.id.register_password_repeat)).setText(password);
        ((CheckBox) screen.findViewById(R.id.register_eula)).setChecked(true);
        // The same password in both fields keeps the mismatch check from refusing the form.
        screen.findViewById(R.id.register_button).performClick();
        return screen;
    }
}
