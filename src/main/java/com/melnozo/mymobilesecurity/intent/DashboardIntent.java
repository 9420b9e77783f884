package com.melnozo.mymobilesecurity.intent;

import android.content.Context;
import android.content.Intent;

import com.melnozo.mymobilesecurity.activity.DashboardActivity;

/**
 * Opens the dashboard, reusing it when it is already in the task.
 */
public class DashboardIntent extends Intent {

    public DashboardIntent(Context context) {
        super(context, DashboardActivity.class);
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
