package com.melnozo.mymobilesecurity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnozo.mymobilesecurity.controller.AntiVirusController;
import com.melnozo.mymobilesecurity.controller.LogController;

/**
 * The regular-scan alarm: starts the automatic scan, unless the engine cannot run yet or a scan
 * is already running.
 */
public class AntiVirusRegularScanReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AntiVirusController antiVirusController = AntiVirusController.getInstance(context);
        antiVirusController.initialize();
        if (!antiVirusController.isIkarusInitialized() || antiVirusController.isScanning()) {
            LogController.log("Regular scan skipped");
            return;
        }
        LogController.log("Regular scan started");
        antiVirusController.setDoAutoScan(true);
        antiVirusController.startScan();
    }
}
