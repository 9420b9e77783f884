/*
 * Builds an explicit intent that names ScanLogActivity from the given context, with no launch
 * flags added.
 */
package com.melnozo.mymobilesecurity.intent;

import android.content.Context;
import android.content.Intent;

import com.melnozo.mymobilesecurity.activity.ScanLogActivity;

/**
 * Opens the scan and update log.
 */
public class ScanLogIntent extends Intent {

    public ScanLogIntent(Context context) {
        super(context, ScanLogActivity.class);
    }
}
