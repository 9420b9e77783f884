package com.melnozo.mymobilesecurity.intent;

import android.content.Context;
import android.content.Intent;

import com.melnozo.mymobilesecurity.activity.AntiVirusScanOptionActivity;

/**
 * Opens the scan options screen (full and custom scan, protection switches).
 */
public class DetailedScanIntent extends Intent {

    public DetailedScanIntent(Context context) {
        super(context, AntiVirusScanOptionActivity.class);
    }
}
