package com.melnozo.mymobilesecurity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnozo.mymobilesecurity.controller.AntiTheftController;
import com.melnozo.mymobilesecurity.controller.LogController;

/**
 * Registered by AntiTheftController while the alarm sounds: when someone gets past the keyguard,
 * the device is locked again.
 */
public class MMSDeviceLockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            LogController.log("Screen unlocked while the alarm sounds, locking again");
            AntiTheftController.getInstance(context).lockDeviceWithoutResult(true);
        }
    }
}
