/*
 * These tests check the process restarter's alarm. Enabling it schedules exactly one repeating
 * alarm that targets Receiver every fifteen minutes, and that alarm comes back after a simulated
 * reboot. Disabling it cancels the alarm, and it stays cancelled after a reboot.
 */
package com.telnolin.android.continuousexecution;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melnozo.mymobilesecurity.FreshAppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;
import java.util.stream.Collectors;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class IkarusProcessRestarterTest {

    static List<ScheduledAlarm> restarterAlarms(AlarmManager alarms) {
        // Only alarms with a PendingIntent aimed at Receiver are counted; alarms without an
        // operation are skipped.
        return shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.operation != null
                && IkarusProcessRestarter.Receiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .collect(Collectors.toList());
    }

    static void reboot(Application app, AlarmManager alarms) {
        // A real reboot clears every alarm, so the test cancels the restarter's alarms before
        // sending BOOT_COMPLETED. Idling the main looper then delivers the broadcast to the
        // receivers.
        for (ScheduledAlarm alarm : restarterAlarms(alarms)) {
            alarms.cancel(alarm.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enabledRestarterKeepsItsAlarmAcrossReboots() {
        Application app = Device.install();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        IkarusProcessRestarter.enable(app, true);
        reboot(app, alarms);
        List<ScheduledAlarm> scheduled = restarterAlarms(alarms);
        // Exactly one alarm exists after boot, so rescheduling does not add a duplicate.
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, scheduled.get(0).interval);

        IkarusProcessRestarter.enable(app, false);
        assertEquals(0, restarterAlarms(alarms).size());
        reboot(app, alarms);
        assertEquals(0, restarterAlarms(alarms).size());
        // A null context throws a NullPointerException.
        assertThrows(NullPointerException.class, () -> IkarusProcessRestarter.enable(null, true));
    }
}
