/*
 * Shows the SIM-change setting, with the saved reporting number placed into its text, and binds a
 * checkbox directly to the SIM-change detector's enabled flag.
 */
package com.melnozo.mymobilesecurity.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;
import com.telnolin.android.theftprotection.IkarusSimChangeDetector;

/**
 * Turns the SIM-change alert to the reporting number on or off.
 */
public class AntiTheftSimChangeActivity extends BaseSideMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(R.layout.activity_anti_theft_sim_change);

        ((TextView) findViewById(R.id.sim_change_text)).setText(getString(R.string.sim_change_text,
                AntiThiefPreferencesHelper.getInstance(this).getReportingNumber()));
        CheckBox enabledBox = findViewById(R.id.sim_change_switch);
        // The box is checked from the detector before the listener is attached, so this initial
        // setChecked does not call enable. After that, each toggle calls enable with the new state
        // at once, with no separate save step.
        enabledBox.setChecked(IkarusSimChangeDetector.isEnabled());
        enabledBox.setOnCheckedChangeListener((button, checked) -> IkarusSimChangeDetector.enable(checked));
    }
}
