package com.melnozo.mymobilesecurity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnozo.mymobilesecurity.controller.LogController;
import com.melnozo.mymobilesecurity.controller.SimChangeController;

/**
 * Retry of the SIM-change SMS, scheduled by SimChangeSMSStatusReceiver after a failed send.
 */
public class SimChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogController.log("Retrying SIM change report");
        SimChangeController.getInstance(context).sendSimChangeSms();
    }
}
