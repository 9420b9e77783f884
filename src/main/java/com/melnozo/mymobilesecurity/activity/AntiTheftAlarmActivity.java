/*
 * Shows the alarm screen; its stop button tells the anti-theft controller to stop the alarm and
 * then closes the screen.
 */
package com.melnozo.mymobilesecurity.activity;

import android.os.Bundle;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiTheftController;

/**
 * Opened from the alarm notification; its button stops the alarm.
 */
public class AntiTheftAlarmActivity extends BaseTopLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(R.layout.activity_anti_theft_alarm);

        findViewById(R.id.alarm_stop_button).setOnClickListener(v -> {
            // The controller is fetched on each tap with this activity as context. The stop call
            // comes before finish, so the alarm is stopped whatever happens to the screen
            // afterwards.
            AntiTheftController.getInstance(this).stopAlarm();
            finish();
        });
    }
}
