package com.telnolin.android.theftprotection;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnolin.android.internal.utils.Log;

import java.util.Objects;

import unnamed.AlarmController;
import unnamed.AlarmSettings;

/**
 * Starts and stops the alarm. The alarm state is stored so that a persistent alarm can be
 * restarted after the device boots.
 */
public final class IkarusAlarm extends BroadcastReceiver {

    /**
     * Serializes writes to the stored alarm settings, so the active flag, level and sound are
     * written together.
     */
    public static final Object lock = new Object();

    /**
     * Enable the persistence of the alarm even after device reboots.
     *
     * @param context a context to access stored data on the device.
     */
    public static void enablePersistentAlarm(Context context, boolean enablePersistent) {
        Objects.requireNonNull(context, "context cannot be null");
        synchronized (lock) {
            AlarmSettings.persistentAlarmKey.set(context, enablePersistent);
        }
    }

    /**
     * Start the alarm with the given alarm level.
     *
     * @param alarmLevel one of the level available on the device.
     * @throws NullPointerException     if context is null
     */
    public static void startAlarm(Context context, int alarmLevel) {
        Objects.requireNonNull(context, "context cannot be null");

        Log.i("Starting alarm");
        // The alarm starts first; the stored settings then describe what onReceive restarts after
        // a boot.
        AlarmController.startWithLevel(context, alarmLevel);
        synchronized (lock) {
            AlarmSettings.alarmActiveKey.set(context, true);
            AlarmSettings.alarmLevelKey.set(context, alarmLevel);
            // An empty sound means no asset sound, so a boot restart uses the stored level.
            AlarmSettings.alarmSoundKey.set(context, "");
        }
    }

    /**
     * Start the alarm with a sound from the app's assets.
     *
     * @param assetAlarmSound name of the file in the app's asset directory (e.g. "alarm.mp3")
     * @throws NullPointerException     if context or assetAlarmSound is null
     */
    public static void startAlarm(Context context, String assetAlarmSound) {
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(assetAlarmSound, "assetAlarmSound cannot be null");

        Log.i("Starting alarm");
        AlarmController.startWithSound(context, assetAlarmSound);
        synchronized (lock) {
            AlarmSettings.alarmActiveKey.set(context, true);
            // Level 0 is stored alongside the sound. On a boot restart the non-empty sound takes
            // precedence.
            AlarmSettings.alarmLevelKey.set(context, 0);
            AlarmSettings.alarmSoundKey.set(context, assetAlarmSound);
        }
    }

    /**
     * Start the alarm with default integrated alarm sound.
     *
     * @throws NullPointerException if context is null
     */
    public static void startAlarm(Context context) {
        Objects.requireNonNull(context, "context cannot be null");

        Log.i("Starting alarm");
        AlarmController.startDefault(context);
        synchronized (lock) {
            AlarmSettings.alarmActiveKey.set(context, true);
            AlarmSettings.alarmLevelKey.set(context, 0);
            // The default alarm stores level 0 and no sound, so a boot restart calls the level
            // variant with 0.
            AlarmSettings.alarmSoundKey.set(context, "");
        }
    }

    /**
     * Stop the alarm.
     *
     * @throws NullPointerException if context is null
     */
    public static void stopAlarm(Context context) {
        Objects.requireNonNull(context, "context cannot be null");

        Log.i("Stopping alarm");
        AlarmController.stop(context);
        // Only the active flag is cleared. Level, sound and the persistent flag keep their values.
        AlarmSettings.alarmActiveKey.set(context, false);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot-completed broadcast can restart the alarm.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // if the alarm is active and persistent flag is set to true and the keyguard is onscreen
            if (AlarmSettings.alarmActiveKey.get(context) && AlarmSettings.persistentAlarmKey.get(context) && keyguardManager != null
                    && keyguardManager.inKeyguardRestrictedInputMode()) {
                // if asset sound is not empty start with a sound otherwise start with the stored level
                if (AlarmSettings.alarmSoundKey.get(context) != null && !AlarmSettings.alarmSoundKey.get(context).equals("")) {
                    // Restarting through startAlarm writes the same settings back, so the alarm
                    // stays marked active for the next boot.
                    startAlarm(context, AlarmSettings.alarmSoundKey.get(context));
                } else {
                    startAlarm(context, AlarmSettings.alarmLevelKey.get(context));
                }
                Log.i("Starting alarm after device boot");
            }
        }
    }
}
