/*
 * Drives the antivirus database controller end to end under Robolectric against the stub update
 * server. Each update event it posts on its Otto bus is recorded by an Events subscriber
 * registered right after first-run registration. A test calls start, then triggers an update
 * through the dashboard, the controller or an alarm, and awaitResult pumps the main looper until
 * enough completed or error events have arrived. Alarms are found by the service class name in
 * their PendingIntent's saved intent and fired by building that service directly from it. Tests
 * that stop the stub server or repoint its data directory restore them in finally blocks, so later
 * tests see the normal server.
 */
package com.melnozo.mymobilesecurity.controller;

import com.melnozo.mymobilesecurity.FirstRun;
import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.os.Looper;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.activity.DashboardActivity;
import com.melnozo.mymobilesecurity.events.MMSDatabaseUpdateCompletedEvent;
import com.melnozo.mymobilesecurity.events.MMSDatabaseUpdateErrorEvent;
import com.melnozo.mymobilesecurity.events.MMSDatabaseUpdateStartEvent;
import com.melnozo.mymobilesecurity.events.MMSDatabaseUpdatingEvent;
import com.melnozo.mymobilesecurity.service.DatabaseUpdateDailyService;
import com.melnozo.mymobilesecurity.service.DatabaseUpdateDelayService;
import com.squareup.otto.Subscribe;
import com.telnolin.android.databaseupdates.DatabaseUpdateResult;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import host.Device;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The virus-database jobs from the app's start: the dashboard prompt, the forced update, the daily
 * and the retry alarm with their services, and the premium gate on background updates.
 */
@RunWith(FreshAppRunner.class)
public class AntiVirusDatabaseControllerTest {

    /**
     * Collects the four update event types in arrival order. A CopyOnWriteArrayList lets the test
     * thread iterate while subscriber calls append.
     */
    public static class Events {
        public final List<Object> all = new CopyOnWriteArrayList<>();

        @Subscribe public void on(MMSDatabaseUpdateStartEvent e) { all.add(e); }
        @Subscribe public void on(MMSDatabaseUpdatingEvent e) { all.add(e); }
        @Subscribe public void on(MMSDatabaseUpdateCompletedEvent e) { all.add(e); }
        @Subscribe public void on(MMSDatabaseUpdateErrorEvent e) { all.add(e); }

        <T> List<T> of(Class<T> type) {
            // Filters the recorded events by type and keeps their order; for example, after one
            // failed forced update, of(MMSDatabaseUpdateErrorEvent.class) gives a one-element
            // list.
            List<T> list = new CopyOnWriteArrayList<>();
            for (Object o : all) if (type.isInstance(o)) list.add(type.cast(o));
            return list;
        }

        /**
         * The count is cumulative over a test: the first update waits for 1, and a later one in
         * the same test waits for 2 or 3. The result is read from the newest recorded event of any
         * kind, so null means that event is not a completed event, which the tests treat as a
         * failed update.
         */
        DatabaseUpdateResult awaitResult(int count) throws InterruptedException {
            await(() -> of(MMSDatabaseUpdateCompletedEvent.class).size() + of(MMSDatabaseUpdateErrorEvent.class).size() >= count);
            Object last = all.get(all.size() - 1);
            return last instanceof MMSDatabaseUpdateCompletedEvent ? ((MMSDatabaseUpdateCompletedEvent) last).result : null;
        }
    }

    /**
     * Polls at most 500 times with 20 ms sleeps, roughly ten seconds, idling the main looper each
     * round so posted work and bus deliveries run. A final idle and assertion fail the test if the
     * condition never held.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The user registers on first run (RegisterActivity), with the phone-state permission granted or not. */
    static Events start(boolean phoneState) {
        Application app = Device.install();
        if (phoneState) {
            // The flag decides whether the dashboard's forced update can succeed; the prompt test
            // passes false to see that update fail first.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        FirstRun.register("Ann", "ann@example.org", "secret");
        Events events = new Events();
        // The subscriber is registered only after registration, so event counts in the tests start
        // from this point.
        AntiVirusDatabaseController.getInstance(app).register(events);
        return events;
    }


    /**
     * Returns the first scheduled alarm whose PendingIntent targets the given service, or null;
     * tests use the null to prove no alarm was set.
     */
    static ScheduledAlarm alarm(Application app, Class<? extends Service> service) {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms()) {
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm goes off: its PendingIntent starts the service. */
    static <S extends Service> void fire(Application app, Class<S> service) {
        // Starts the service with the alarm's own saved intent rather than firing the AlarmManager
        // shadow. It assumes the alarm exists: with none, alarm returns null and this line throws.
        Robolectric.buildService(service, shadowOf(alarm(app, service).operation).getSavedIntent()).create().startCommand(0, 1);
    }

    @Test
    public void promptDownloadsDatabaseWithProgressAndTurnsProtectionOn() throws Exception {
        // Without the phone-state permission, the dashboard's forced update ends in an error and
        // the download prompt stays visible.
        Events events = start(false);
        Application app = Device.install();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The forced update at start fails while the permission flow has not yet been answered.
        assertEquals(1, events.of(MMSDatabaseUpdateErrorEvent.class).size());
        assertTrue(dashboard.findViewById(R.id.download_db_container).isShown());

        // After granting the permission, the download button starts the second update, so
        // awaitResult waits for two finished events.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        dashboard.findViewById(R.id.download).performClick();
        assertEquals(DatabaseUpdateResult.DATABASE_UPDATED, events.awaitResult(2));
        assertEquals(1, events.of(MMSDatabaseUpdateStartEvent.class).size());
        List<MMSDatabaseUpdatingEvent> progress = events.of(MMSDatabaseUpdatingEvent.class);
        // The last progress event must report the whole file served by the stub server, both as
        // bytes done and as bytes total.
        long size = new File(System.getProperty("stubserver.data"), "database.txt").length();
        assertEquals(size, progress.get(progress.size() - 1).progress.getBytesDownloadedSoFar());
        assertEquals(size, progress.get(progress.size() - 1).progress.getBytesToBeDownloaded());
        assertTrue(IkarusMalwareDetection.hasDatabase());
        AntiVirusController antiVirus = AntiVirusController.getInstance(app);
        assertTrue(antiVirus.isRealTimeProtectionEnabled());
        assertTrue(antiVirus.isMaliciousLinksEnabled());
        assertEquals(app.getString(R.string.scan_db_updated), ((TextView) dashboard.findViewById(R.id.db_status)).getText().toString());

        // A repeat download against unchanged server data finds nothing newer.
        dashboard.dashboardFragment.startDownloadDB();
        assertEquals(DatabaseUpdateResult.DATABASE_WAS_UP_TO_DATE, events.awaitResult(3));
    }

    @Test
    public void forcedUpdateAtDashboardStartRunsOnce() throws Exception {
        Events events = start(true);
        Robolectric.buildActivity(DashboardActivity.class).setup();
        assertEquals(DatabaseUpdateResult.DATABASE_UPDATED, events.awaitResult(1));
        // The forced update carries a task that isStartedFromUI reports as not started from the
        // UI.
        assertFalse(AntiVirusDatabaseController.isStartedFromUI(events.of(MMSDatabaseUpdateCompletedEvent.class).get(0).event));
        assertTrue(IkarusMalwareDetection.hasDatabase());

        // A second dashboard must not start another update; idling lets any posted start run
        // before the start events are counted.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.of(MMSDatabaseUpdateStartEvent.class).size());
    }

    @Test
    public void dailyAlarmUpdatesDatabaseInBackgroundWithPremium() throws Exception {
        Events events = start(true);
        Application app = Device.install();
        // A paid licence lets the daily alarm be scheduled and its service update in the
        // background.
        LicenseTestSupport.storePaidLicence(app);
        AntiVirusDatabaseController.getInstance(app).updateDatabase(AntiVirusDatabaseController.Task.UI);
        assertEquals(DatabaseUpdateResult.DATABASE_UPDATED, events.awaitResult(1));
        ScheduledAlarm daily = alarm(app, DatabaseUpdateDailyService.class);
        assertEquals(AntiVirusDatabaseController.CHECK_FOR_DAILY_UPDATE, daily.getIntervalMs());

        // The update server publishes a newer database.
        File data = Files.createTempDirectory("newer").toFile();
        // Writes a database with a higher version line into a fresh directory. The stub server
        // reads its data directory from the stubserver.data property, so repointing the property
        // publishes the newer file.
        Files.write(new File(data, "database.txt").toPath(), "version=20261217\nurl=malicious.example\n".getBytes(StandardCharsets.UTF_8));
        String published = System.getProperty("stubserver.data");
        System.setProperty("stubserver.data", data.getPath());
        try {
            fire(app, DatabaseUpdateDailyService.class);
            assertEquals(DatabaseUpdateResult.DATABASE_UPDATED, events.awaitResult(2));
        } finally {
            System.setProperty("stubserver.data", published);
        }
        // The installed file's version must now equal the version line written above.
        assertEquals(20261217L, IkarusDatabaseUpdater.readVersion(IkarusDatabaseUpdater.getDatabaseFile(app)));
        assertTrue(IkarusMalwareDetection.hasDatabase());
    }

    @Test
    public void failedUpdateStartsRetryAlarmThatRetriesUntilSuccess() throws Exception {
        Events events = start(true);
        Application app = Device.install();
        LicenseTestSupport.storePaidLicence(app);
        AntiVirusDatabaseController controller = AntiVirusDatabaseController.getInstance(app);
        controller.updateDatabase(AntiVirusDatabaseController.Task.UI);
        assertEquals(DatabaseUpdateResult.DATABASE_UPDATED, events.awaitResult(1));

        // With the server stopped, the daily service's update fails, so awaitResult returns null
        // for the second finished event.
        StubServer.stop();
        try {
            fire(app, DatabaseUpdateDailyService.class);
            assertNull(events.awaitResult(2));
        } finally {
            StubServer.ensureStarted();
        }
        // That failure must schedule the retry alarm, repeating every CHECK_ATTEMPT_UPDATE.
        ScheduledAlarm retry = alarm(app, DatabaseUpdateDelayService.class);
        assertEquals(AntiVirusDatabaseController.CHECK_ATTEMPT_UPDATE, retry.getIntervalMs());

        // With the server back and its data unchanged, the retry reports up to date, and the retry
        // alarm is cancelled once it succeeds.
        fire(app, DatabaseUpdateDelayService.class);
        assertEquals(DatabaseUpdateResult.DATABASE_WAS_UP_TO_DATE, events.awaitResult(3));
        assertNull(alarm(app, DatabaseUpdateDelayService.class));
    }

    @Test
    public void withoutPremiumNoBackgroundUpdateNorRetryAlarm() throws Exception {
        Events events = start(true);
        Application app = Device.install();
        AntiVirusDatabaseController controller = AntiVirusDatabaseController.getInstance(app);
        controller.updateDatabase(AntiVirusDatabaseController.Task.UI);
        assertEquals(DatabaseUpdateResult.DATABASE_UPDATED, events.awaitResult(1));
        // Without a paid licence, the UI update schedules no daily alarm.
        assertNull(alarm(app, DatabaseUpdateDailyService.class));

        // Both services are started directly, without alarms, and must not start an update; the
        // loop gives them about half a second of idling.
        Robolectric.buildService(DatabaseUpdateDailyService.class).create().startCommand(0, 1);
        Robolectric.buildService(DatabaseUpdateDelayService.class).create().startCommand(0, 1);
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Only the start event of the UI update above is recorded.
        assertEquals(1, events.of(MMSDatabaseUpdateStartEvent.class).size());

        // A failing manual update without premium must not schedule the retry alarm.
        StubServer.stop();
        try {
            controller.updateDatabase(AntiVirusDatabaseController.Task.UI);
            assertNull(events.awaitResult(2));
        } finally {
            StubServer.ensureStarted();
        }
        assertNull(alarm(app, DatabaseUpdateDelayService.class));
    }
}
