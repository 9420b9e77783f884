/*
 * Checks how the licence controller schedules and applies the status check run by
 * LicenseStatusCheckService, and which stored licences unlock premium features. fireLicenceCheck
 * fires the check alarm through the AlarmManager shadow, then runs the started service until it
 * stops itself, so the stored licence and the next alarm can be read afterwards. When the server
 * refuses, the invalid status is stored, the next check is set a day later, and a reminder is
 * posted that opens LicenseReminderActivity. When the server is unreachable, the stored licence is
 * kept and the next check is set an hour later.
 */
package com.melnozo.mymobilesecurity.controller;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.activity.LicenseReminderActivity;
import com.melnozo.mymobilesecurity.model.License;
import com.melnozo.mymobilesecurity.model.LicenseStatusResponse;
import com.melnozo.mymobilesecurity.service.LicenseStatusCheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import host.Device;
import stubserver.StubServer;

import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.register;
import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.runStartedService;
import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.storePaidLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class LicenseControllerTest {

    /**
     * Fails the test rather than returning null when no licence check alarm is scheduled.
     */
    static ScheduledAlarm licenceCheckAlarm(Application app) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (LicenseStatusCheckService.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no licence check scheduled");
    }

    static void fireLicenceCheck(Application app) throws InterruptedException {
        ScheduledAlarm alarm = licenceCheckAlarm(app);
        // Firing the alarm only sends its PendingIntent, which records a service start;
        // runStartedService then builds and runs that service.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        runStartedService(app, LicenseStatusCheckService.class);
    }

    /**
     * Null when no notification with the reminder id is posted.
     */
    static Notification reminder(Application app) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(LicenseController.REMINDER_NOTIFICATION_ID);
    }

    @Test
    public void scheduledCheckStoresRefusalKeepsPremiumOffAndOpensReminder() throws Exception {
        Application app = Device.install();
        register("Ann", "ann.check@example.org");
        // The stub server answers this check with an invalid-serial status, which is then stored
        // on the licence.
        fireLicenceCheck(app);

        LicenseController controller = LicenseController.getInstance(app);
        assertEquals(LicenseStatusResponse.LICENSE_INVALID_SERIAL, controller.getLicense().getStatus());
        assertFalse(controller.allowPremiumFeatures());
        // The next check must fall within the minute before one day from now, which allows for the
        // time the check itself took.
        long nextCheck = licenceCheckAlarm(app).triggerAtTime - System.currentTimeMillis();
        assertTrue(nextCheck > AlarmManager.INTERVAL_DAY - 60_000 && nextCheck <= AlarmManager.INTERVAL_DAY);

        // The reminder's content intent must open the reminder screen, and that screen shows the
        // free status.
        Intent open = shadowOf(reminder(app).contentIntent).getSavedIntent();
        assertEquals(LicenseReminderActivity.class.getName(), open.getComponent().getClassName());
        LicenseReminderActivity screen = Robolectric.buildActivity(LicenseReminderActivity.class, open).setup().get();
        assertEquals(app.getString(R.string.license_status_free),
                ((TextView) screen.findViewById(R.id.license_status_text)).getText().toString());
    }

    @Test
    public void checkThatMissesServerKeepsPaidLicenceAndRetriesInAnHour() throws Exception {
        Application app = Device.install();
        register("Ann", "ann.offline@example.org");
        // A paid licence is stored first, so the check that cannot reach the server has premium to
        // keep.
        storePaidLicence(app);
        try {
            StubServer.stop();
            fireLicenceCheck(app);
        } finally {
            StubServer.ensureStarted();
        }
        LicenseController controller = LicenseController.getInstance(app);
        assertTrue(controller.allowPremiumFeatures());
        long nextCheck = licenceCheckAlarm(app).triggerAtTime - System.currentTimeMillis();
        // The retry after a missed server is set for one hour from now, within a minute's slack.
        assertTrue(nextCheck > AlarmManager.INTERVAL_HOUR - 60_000 && nextCheck <= AlarmManager.INTERVAL_HOUR);
        assertNull(reminder(app));

        // Once the server is back, the next check replaces the paid status with the refusal and
        // premium turns off.
        fireLicenceCheck(app);
        assertEquals(LicenseStatusResponse.LICENSE_INVALID_SERIAL, controller.getLicense().getStatus());
        assertFalse(controller.allowPremiumFeatures());
    }

    @Test
    public void premiumOnlyForServerConfirmedUnexpiredPaidOrTrialLicence() {
        Application app = Device.install();
        LicenseController controller = LicenseController.getInstance(app);
        // A fresh install with no stored licence grants no premium.
        assertFalse(controller.allowPremiumFeatures());

        long day = AlarmManager.INTERVAL_DAY;
        // A valid trial expiring in a day grants premium. A premium licence that expired a day
        // ago, a suspended one, and a valid free one each deny it.
        storePaidLicence(app, License.TYPE_TRIAL, LicenseStatusResponse.LICENSE_VALID_SERIAL, System.currentTimeMillis() + day);
        assertTrue(controller.allowPremiumFeatures());
        storePaidLicence(app, License.TYPE_PREMIUM, LicenseStatusResponse.LICENSE_VALID_SERIAL, System.currentTimeMillis() - day);
        assertFalse(controller.allowPremiumFeatures());
        storePaidLicence(app, License.TYPE_PREMIUM, LicenseStatusResponse.LICENSE_SUSPENDED_SERIAL, 0);
        assertFalse(controller.allowPremiumFeatures());
        storePaidLicence(app, License.TYPE_FREE, LicenseStatusResponse.LICENSE_VALID_SERIAL, 0);
        assertFalse(controller.allowPremiumFeatures());
    }
}
