package com.melnozo.mymobilesecurity.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiTheftController;

/**
 * How to delete the phone's data by SMS (premium).
 */
public class AntiTheftRemoteDeleteActivity extends BaseSideMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(R.layout.activity_anti_theft_command_info);

        // The controller sets "*" as the separator between command and password.
        ((TextView) findViewById(R.id.command_info)).setText(getString(R.string.remote_delete_text,
                AntiTheftController.REMOTE_COMMAND_DELETE + "*" + getString(R.string.command_password)));
    }
}
