/*
 * Exercises the antivirus controller end to end, starting from the app's first run. Tests write
 * files to external storage and install fake packages whose package files hold either clean text
 * or SAMPLE. Static helpers set this world up and poll the main looper until background work
 * settles. Each test then drives scans, real-time monitoring, link blocking or the weekly alarm,
 * through the real screens or the controller itself. It checks reports, logs, counters and the
 * detection engine's infection list. Tests that stop the stub server restart it in a finally
 * block.
 */
package com.melnozo.mymobilesecurity.controller;

import com.melnozo.mymobilesecurity.FirstRun;
import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.activity.AntiVirusAdvanceScanActivity;
import com.melnozo.mymobilesecurity.activity.AntiVirusScanOptionActivity;
import com.melnozo.mymobilesecurity.activity.CustomFileBrowserActivity;
import com.melnozo.mymobilesecurity.activity.DashboardActivity;
import com.melnozo.mymobilesecurity.activity.InfectedPageFoundAlertActivity;
import com.melnozo.mymobilesecurity.activity.ScanLogActivity;
import com.melnozo.mymobilesecurity.activity.ScanReportActivity;
import com.melnozo.mymobilesecurity.events.MMSScanStartFailedEvent;
import com.melnozo.mymobilesecurity.preferences.AntivirusPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LogPreferencesHelper;
import com.melnozo.mymobilesecurity.receiver.AntiVirusRegularScanReceiver;
import com.squareup.otto.Subscribe;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.Infection;
import com.telnolin.android.malwaredetection.ScanScope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Device;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan jobs from the app's start: a registered user, the database installed by the real
 * update, files on external storage and installed apps, some of them matching the database.
 */
@RunWith(FreshAppRunner.class)
public class AntiVirusControllerTest {

    /**
     * Text that marks a file or package file as a detection. Any other content, such as "fine" or
     * "nothing to see", is expected to scan clean.
     */
    public static final String SAMPLE = "MMS-TEST-SAMPLE: harmless content that the test database flags as malware.";

    /**
     * Both fields are filled by setUp, which every test calls first with its own fresh app.
     */
    Application app;
    AntiVirusController av;

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 seconds. Each pass idles the main looper so
        // callbacks posted by background work get to run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs callbacks posted after the final check, and the assertion turns a
        // timeout into a failure instead of a silent pass.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** First run: the user registers; the first database update also turns protection on. */
    public static Application start(boolean database) throws InterruptedException {
        Application app = Device.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED); // all-files access, granted in Settings
        FirstRun.register("Ann", "ann@example.org", "secret");
        if (database) {
            // The await condition covers both the database and app monitoring, so no test starts
            // with the database present but monitoring still off.
            AntiVirusDatabaseController.getInstance(app).updateDatabase(AntiVirusDatabaseController.Task.UI);
            await(() -> IkarusMalwareDetection.hasDatabase() && IkarusMalwareDetection.isAppMonitoringEnabled());
        }
        // Clearing intents started during registration and the update leaves started() to find
        // only screens opened by the test itself.
        shadowOf(app).clearNextStartedActivities();
        return app;
    }

    public static File write(File file, String content) throws IOException {
        // Parents are created first so nested paths such as docs/sub/b.txt can be written.
        file.getParentFile().mkdirs();
        // Files.write creates or truncates the file, so writing the same name again replaces its
        // content.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static File file(String name, String content) throws IOException {
        return write(new File(Environment.getExternalStorageDirectory(), name), content);
    }

    /** An installed app; its package file lies outside external storage, as on a device. */
    public static void install(Application app, String packageName, String content, int flags) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // sourceDir points at the written content, which is where the package's bytes are read
        // from when the app is scanned.
        info.applicationInfo.sourceDir = write(new File(app.getDir("apps", 0), packageName + ".apk"), content).getPath();
        // flags carries FLAG_SYSTEM for packages a test wants treated as system apps, and 0
        // otherwise.
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The system's broadcast after an install. */
    public static void announce(Application app, String packageName) {
        // The data uri uses the package: scheme with the package name, the same form the uninstall
        // intent carries later.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    public static Intent started(Application app, Class<? extends Activity> type) {
        Intent intent;
        // Each call consumes queued intents and discards those for other screens, so a second call
        // for the same class needs another start. The null check skips implicit intents that have
        // no component.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // Reaching the end of the queue means the expected screen was never started.
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Builds a fresh view for the row at position; its buttons are then clicked directly
        // without any layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(Activity activity, int listId, int position, int id) {
        return ((TextView) row(activity, listId, position).findViewById(id)).getText().toString();
    }

    void setUp(boolean database) throws Exception {
        app = start(database);
        av = AntiVirusController.getInstance(app);
        // Every test gets at least this clean file on external storage, and the full-scan test
        // expects it among the scanned paths.
        file("docs/clean.txt", "nothing to see");
    }

    void awaitScanEnd() throws InterruptedException {
        // Returns at once if no scan is running, so callers check the scan's outcome afterwards
        // rather than relying on this wait alone.
        await(() -> !av.isScanning());
    }

    @Test
    public void quickScanFromDashboardReportsInfectedApp() throws Exception {
        setUp(true);
        install(app, "com.example.bad", SAMPLE, 0);
        install(app, "com.example.good", "fine", 0);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The fast-scan button opens the progress screen; the end of the scan then starts the
        // report, which is taken from the queue after awaitScanEnd.
        dashboard.findViewById(R.id.fast_scan_button).performClick();
        started(app, AntiVirusAdvanceScanActivity.class);
        awaitScanEnd();
        // Only com.example.bad carries SAMPLE, so the report's first row names it and the
        // dashboard shows an infected count of 1.
        ScanReportActivity report = Robolectric.buildActivity(ScanReportActivity.class, started(app, ScanReportActivity.class)).setup().get();
        assertEquals("com.example.bad", text(report, R.id.infection_name));
        assertEquals(app.getString(R.string.scan_state_infected, 1), text(dashboard, R.id.security_state));
        ScanLogActivity log = Robolectric.buildActivity(ScanLogActivity.class).setup().get();
        assertEquals("com.example.bad", rowText(log, R.id.threat_log_list, 0, android.R.id.text1));
        // Removing an app asks the user to uninstall it; the entry goes with the package.
        row(report, R.id.infection_list, 0).findViewById(R.id.remove_button).performClick();
        // The test stands in for the system here. It deletes the package and sends PACKAGE_REMOVED
        // with the uninstall intent's uri, then checks that the report has no infections left.
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        shadowOf(app.getPackageManager()).deletePackage("com.example.bad");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, uninstall.getData()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.scan_report_none), text(report, R.id.report_summary));
    }

    @Test
    public void fullScanOfCleanPhoneShowsSafeResult() throws Exception {
        setUp(true);
        // The dashboard is built before the scan so its security state can be read once the scan
        // completes.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        AntiVirusScanOptionActivity options = Robolectric.buildActivity(AntiVirusScanOptionActivity.class).setup().get();
        options.findViewById(R.id.full_scan_button).performClick();
        // The option screen starts the progress screen for a result, passing the scope as a string
        // extra. The progress screen is built from that same intent.
        Intent intent = shadowOf(options).getNextStartedActivityForResult().intent;
        assertEquals(AntiVirusScanOptionActivity.SCAN_SCOPE_FULL, intent.getStringExtra("scan_scope"));
        AntiVirusAdvanceScanActivity progress = Robolectric.buildActivity(AntiVirusAdvanceScanActivity.class, intent).setup().get();
        awaitScanEnd();
        assertEquals(app.getString(R.string.scan_result_safe), text(progress, R.id.scan_result));
        assertEquals(app.getString(R.string.scan_state_scan_completed), text(dashboard, R.id.security_state));
        // The full scope reaches external storage, so the clean file written in setUp must be
        // among the scanned paths.
        assertTrue(av.getScannedFiles().contains(new File(Environment.getExternalStorageDirectory(), "docs/clean.txt").getPath()));
        assertEquals(LogPreferencesHelper.LOG_SCAN_COMPLETED_UNINTERRUPTED, LogPreferencesHelper.getInstance(app).getLastLog());
    }

    @Test
    public void customScanOfChosenFolderThenRemoveAndIgnore() throws Exception {
        file("docs/a.txt", SAMPLE);
        file("docs/sub/b.txt", SAMPLE);
        File outside = file("other/c.txt", SAMPLE);
        setUp(true);
        AntiVirusScanOptionActivity options = Robolectric.buildActivity(AntiVirusScanOptionActivity.class).setup().get();
        options.findViewById(R.id.custom_scan_button).performClick();
        // Without a licence, the first click shows the licence dialog instead of the browser; the
        // idle commits the fragment so it can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(options.getSupportFragmentManager().findFragmentByTag("LicenseManager.Dialog"));
        // Test-only: the licence server always refuses, so a paid licence is stored directly.
        LicenseTestSupport.storePaidLicence(app);
        // With a paid licence stored, the same button now starts the file browser for a result.
        options.findViewById(R.id.custom_scan_button).performClick();
        CustomFileBrowserActivity browser = Robolectric.buildActivity(CustomFileBrowserActivity.class,
                shadowOf(options).getNextStartedActivityForResult().intent).setup().get();
        // docs/ is expected as the first entry; checking it chooses the whole folder, including
        // its subfolder.
        assertEquals("docs/", rowText(browser, R.id.file_list, 0, R.id.file_name));
        row(browser, R.id.file_list, 0).findViewById(R.id.file_check).performClick();
        browser.findViewById(R.id.scan_chosen_button).performClick();
        Intent intent = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(AntiVirusScanOptionActivity.SCAN_SCOPE_CUSTOM, intent.getStringExtra("scan_scope"));
        assertTrue(browser.isFinishing());
        awaitScanEnd();
        ScanReportActivity report = Robolectric.buildActivity(ScanReportActivity.class, started(app, ScanReportActivity.class)).setup().get();
        // A count of 2 means a.txt and sub/b.txt were found. This shows the scan went into the
        // subfolder and left other/c.txt out.
        assertEquals(app.getString(R.string.scan_report_count, 2), text(report, R.id.report_summary));
        // The first row's name is the infected file's path, kept so its deletion can be checked
        // after Remove.
        File removed = new File(rowText(report, R.id.infection_list, 0, R.id.infection_name));
        row(report, R.id.infection_list, 0).findViewById(R.id.remove_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(removed.exists());
        assertEquals(app.getString(R.string.scan_report_count, 1), text(report, R.id.report_summary));
        // After the removal, the remaining infection has moved up to row 0. Ignoring it leaves the
        // report empty while the engine still keeps the entry: one infection in total, none
        // unignored.
        row(report, R.id.infection_list, 0).findViewById(R.id.ignore_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.scan_report_none), text(report, R.id.report_summary));
        assertEquals(0, av.getUnignoredInfectionCount());
        assertEquals(1, IkarusMalwareDetection.getAllInfections().size());
        assertNotEquals(outside, IkarusMalwareDetection.getAllInfections().get(0).getFilePath());
    }

    @Test
    public void stoppedScanIsLoggedAsInterrupted() throws Exception {
        setUp(true);
        AntiVirusScanOptionActivity options = Robolectric.buildActivity(AntiVirusScanOptionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        options.findViewById(R.id.full_scan_button).performClick();
        // runOneTask runs only the posted scan start, so the scan is already running when the
        // progress screen resumes.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the scan's start, queued before its screen opens
        AntiVirusAdvanceScanActivity progress = Robolectric.buildActivity(AntiVirusAdvanceScanActivity.class,
                shadowOf(options).getNextStartedActivityForResult().intent).create().start().resume().get();
        // The stop button must be visible while the scan runs; pressing it ends the scan early.
        assertEquals(View.VISIBLE, progress.findViewById(R.id.stop_scan_button).getVisibility());
        progress.findViewById(R.id.stop_scan_button).performClick();
        awaitScanEnd();
        assertEquals(app.getString(R.string.scan_result_stopped), text(progress, R.id.scan_result));
        assertEquals(LogPreferencesHelper.LOG_SCAN_INTERRUPTED, LogPreferencesHelper.getInstance(app).getLastLog());
        // A stopped scan does not count as a completed one, so the stored last-scan time stays 0.
        assertEquals(0, AntivirusPreferencesHelper.getInstance(app).getLastScan());
        options.findViewById(R.id.view_log_button).performClick();
        ScanLogActivity log = Robolectric.buildActivity(ScanLogActivity.class, started(app, ScanLogActivity.class)).setup().get();
        // The operation log's first row records the stop.
        assertEquals(app.getString(R.string.operation_log_scan_stop_status), rowText(log, R.id.operation_log_list, 0, R.id.status_label));
    }

    /**
     * Collects scan-start failure events from the controller's bus. Register it before startScan,
     * since only events posted after registration arrive.
     */
    public static class Failures {
        public final List<Object> events = new ArrayList<>();

        @Subscribe
        public void on(MMSScanStartFailedEvent event) {
            // Tests read this list right after startScan returns, so they count on the event being
            // delivered during that call.
            events.add(event);
        }
    }

    @Test
    public void withoutDatabaseNoScanStartsAndProtectionStaysOff() throws Exception {
        StubServer.stop(); // so the dashboard's forced update brings no database either
        try {
            // setUp(false) skips the database update, and with the server stopped the dashboard
            // cannot fetch one either.
            setUp(false);
            DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            dashboard.findViewById(R.id.fast_scan_button).performClick();
            // Without a database, the fast-scan button only shows the download prompt as a toast.
            assertEquals(app.getString(R.string.download_database_description), ShadowToast.getTextOfLatestToast());
            Failures failures = new Failures();
            av.register(failures);
            // A direct startScan posts exactly one start failure, leaves no scan running and logs
            // the scan as interrupted.
            av.startScan();
            assertEquals(1, failures.events.size());
            assertFalse(av.isScanning());
            assertEquals(LogPreferencesHelper.LOG_SCAN_INTERRUPTED, LogPreferencesHelper.getInstance(app).getLastLog());
            AntiVirusScanOptionActivity options = Robolectric.buildActivity(AntiVirusScanOptionActivity.class).setup().get();
            // Switching real-time protection on is refused without a database: monitoring stays
            // off and the switch ends up unchecked.
            options.findViewById(R.id.real_time_switch).performClick();
            assertFalse(IkarusMalwareDetection.isAppMonitoringEnabled());
            assertFalse(((CompoundButton) options.findViewById(R.id.real_time_switch)).isChecked());
        } finally {
            StubServer.ensureStarted();
        }
    }

    @Test
    public void secondScanFailsToStartWhileOneRuns() throws Exception {
        setUp(true);
        Failures failures = new Failures();
        av.register(failures);
        // The browser is open before the scans start, and the first scan finishes it.
        CustomFileBrowserActivity browser = Robolectric.buildActivity(CustomFileBrowserActivity.class).setup().get();
        av.startScan();
        // The second call comes while the first scan is still running, so it posts the only
        // failure.
        av.startScan();
        assertEquals(1, failures.events.size());
        assertTrue(browser.isFinishing());
        awaitScanEnd();
    }

    @Test
    public void infectedSystemAppIsIgnoredAndIgnoredInfectionsStayOutOfCounts() throws Exception {
        setUp(true);
        for (String name : new String[]{"com.android.vendorapp", "com.example.first", "com.example.second"}) {
            // Only com.android.vendorapp gets FLAG_SYSTEM. Announcing each package lets real-time
            // app monitoring scan it with no manual scan.
            install(app, name, SAMPLE, name.startsWith("com.android") ? ApplicationInfo.FLAG_SYSTEM : 0);
            announce(app, name);
        }
        // All three detections reach the engine's list, but the system app's is ignored, so both
        // the unignored count and the threat logs stop at 2.
        await(() -> IkarusMalwareDetection.getAllInfections().size() == 3);
        assertEquals(2, av.getUnignoredInfectionCount());
        assertEquals(2, av.getThreatLogs().size());
        // The report shows the unignored ones; its buttons act on the right entry of the engine's list.
        ScanReportActivity report = Robolectric.buildActivity(ScanReportActivity.class).setup().get();
        // Row 1's name is read before ignoring it, to check that the button acted on that entry
        // and not on another one in the engine's list.
        String second = rowText(report, R.id.infection_list, 1, R.id.infection_name);
        row(report, R.id.infection_list, 1).findViewById(R.id.ignore_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, av.getUnignoredInfectionCount());
        assertNotEquals(second, rowText(report, R.id.infection_list, 0, R.id.infection_name));
        // A rescan neither reports them again nor takes the ignoring back.
        av.setScanScope(ScanScope.APP_ONLY);
        // The scope is set before startScan; app-only keeps the rescan to the installed packages
        // that were already detected.
        av.startScan();
        awaitScanEnd();
        assertEquals(1, av.getUnignoredInfectionCount());
        assertEquals(2, av.getThreatLogs().size());
    }

    @Test
    public void realTimeProtectionCatchesNewAppAndFileUntilSwitchedOff() throws Exception {
        setUp(true);
        AntiTheftController.getInstance(app).enableRemoteControl(true);
        install(app, "com.example.bad", SAMPLE, 0);
        announce(app, "com.example.bad");
        // The announced install triggers the app check; await polls until the controller counts
        // the infection.
        await(() -> av.getUnignoredInfectionCount() == 1);
        assertEquals("com.example.bad", IkarusMalwareDetection.getAllInfections().get(0).getAppPackageName());
        // The detection also opens the report screen; started consumes that intent so later checks
        // are not confused by it.
        started(app, ScanReportActivity.class);
        File dropped = file("docs/new/dropped.txt", SAMPLE);
        await(() -> av.getUnignoredInfectionCount() == 2);
        // The newer file detection is at index 0, ahead of the app found earlier.
        assertEquals(dropped, IkarusMalwareDetection.getAllInfections().get(0).getFilePath());

        AntiVirusScanOptionActivity options = Robolectric.buildActivity(AntiVirusScanOptionActivity.class).setup().get();
        // One switch turns off both app monitoring and external-storage monitoring.
        options.findViewById(R.id.real_time_switch).performClick();
        assertFalse(IkarusMalwareDetection.isAppMonitoringEnabled());
        assertFalse(IkarusMalwareDetection.isExternalStorageMonitoringEnabled());
        install(app, "com.example.later", SAMPLE, 0);
        announce(app, "com.example.later");
        file("docs/later.txt", SAMPLE);
        // With monitoring off nothing should arrive, so the test waits a fixed half second instead
        // of polling. It then checks that only the two earlier infections remain.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, IkarusMalwareDetection.getAllInfections().size());
        // With no unignored infection left, the dashboard built next is checked for the
        // protection-off state alone.
        for (Infection infection : IkarusMalwareDetection.getAllInfections()) {
            IkarusMalwareDetection.ignoreInfection(infection, true);
        }
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(app.getString(R.string.real_time_off), text(dashboard, R.id.alert_protection_off));
        assertEquals(app.getString(R.string.scan_state_protection_off), text(dashboard, R.id.security_state));

        // Real-time protection goes back on and malicious-link blocking goes off, so a fresh
        // dashboard shows the safe-surf alert instead of the real-time one.
        options.findViewById(R.id.real_time_switch).performClick();
        options.findViewById(R.id.malicious_links_switch).performClick();
        assertTrue(av.isRealTimeProtectionEnabled());
        assertFalse(av.isMaliciousLinksEnabled());
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(app.getString(R.string.safe_surf_off), text(dashboard, R.id.alert_protection_off));
    }

    @Test
    public void maliciousPageOpensAlertAndBlockedPagesStayBlocked() throws Exception {
        setUp(true);
        // onUrlVisited returns whether the page is blocked. A clean url and a first visit to a
        // malicious one both return false, and the malicious visit opens the alert screen instead.
        assertFalse(IkarusMalwareDetection.onUrlVisited("https://notmalicious.example/"));
        assertFalse(IkarusMalwareDetection.onUrlVisited("https://www.malicious.example/login"));
        shadowOf(Looper.getMainLooper()).idle();
        InfectedPageFoundAlertActivity alert = Robolectric.buildActivity(InfectedPageFoundAlertActivity.class,
                started(app, InfectedPageFoundAlertActivity.class)).setup().get();
        assertEquals("https://www.malicious.example/login", text(alert, R.id.infected_url));
        alert.findViewById(R.id.block_page_button).performClick();
        assertTrue(alert.isFinishing());
        // After blocking, another url on that site with a different scheme and path returns true
        // and shows the blocked-page toast.
        assertTrue(IkarusMalwareDetection.onUrlVisited("http://malicious.example/other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unsafe_webpage_blocked_msg, app.getString(R.string.brand_name)), ShadowToast.getTextOfLatestToast());
        // With link blocking turned off, the same url is no longer blocked.
        av.setMaliciousLinksBlockingEnabled(false);
        assertFalse(IkarusMalwareDetection.onUrlVisited("http://malicious.example/other"));
    }

    @Test
    public void regularScanAlarmStartsAutomaticFullScan() throws Exception {
        File bad = file("downloads/bad.bin", SAMPLE);
        setUp(true);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        ScheduledAlarm regular = null;
        // Picks out the alarm whose pending intent targets the regular-scan receiver; if several
        // match, the last one wins.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (AntiVirusRegularScanReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                regular = alarm;
            }
        }
        assertEquals(AntiVirusController.REGULAR_SCAN_WEEKLY_INTERVAL_MILLISECOND, regular.interval);
        // Firing the alarm leads to a full scan that finds the file written before setUp, stores
        // an auto-scan time and opens the report.
        shadowOf(alarms).fireAlarm(regular);
        awaitScanEnd();
        assertEquals(ScanScope.FULL, av.getPreviousScope());
        assertEquals(bad, IkarusMalwareDetection.getAllInfections().get(0).getFilePath());
        // A positive stored time shows that the automatic scan recorded its run.
        assertTrue(AntivirusPreferencesHelper.getInstance(app).getLastAutoScan(0) > 0);
        started(app, ScanReportActivity.class);
    }
}
