package com.telnolin.android.continuousexecution;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.storage.BooleanStorageKey;
import com.telnolin.android.internal.utils.storage.StorageKey;

import java.util.Objects;

/**
 * Brings the app's process back after Android has ended it: while enabled, an inexact alarm every
 * 15 minutes sends a broadcast to {@link Receiver}, which starts the process if it is not running.
 * The setting survives reboots.
 */
public final class IkarusProcessRestarter {
    public static final Object lock = new Object();
    public static final BooleanStorageKey enabledKey =
            StorageKey.newInstance("com.telnolin.android.continuousexecution.enabled", false);

    /**
     * Enables or disables the process restarter.
     */
    public static void enable(Context context, boolean enable) {
        Objects.requireNonNull(context, "context cannot be null");
        synchronized (lock) {
            enabledKey.set(context, enable);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (enable) {
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                        AlarmManager.INTERVAL_FIFTEEN_MINUTES, restartIntent(context));
            } else {
                alarmManager.cancel(restartIntent(context));
            }
        }
    }

    public static boolean isEnabled(Context context) {
        return enabledKey.get(context);
    }

    public static PendingIntent restartIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, Receiver.class), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Receiving the alarm is what starts the process; after a reboot it sets the alarm again.
     */
    public static final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && isEnabled(context)) {
                enable(context, true);
            }
            Log.d("Process restarter: " + intent.getAction());
        }
    }
}
