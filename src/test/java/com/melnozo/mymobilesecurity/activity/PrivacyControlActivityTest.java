/*
 * Checks the privacy-control screen, which rates installed apps by the permissions they hold
 * against weights fetched from the stub server, and falls back to stored weights when the server
 * is down. Tests install fake packages through the shadow package manager, register, open the
 * dashboard and click its privacy-control button. They then wait until the status leaves its
 * updating text before reading each list row as a "name: rating" string. The last test pins the
 * boundaries of markOf directly.
 */
package com.melnozo.mymobilesecurity.activity;

import com.melnozo.mymobilesecurity.FirstRun;
import android.Manifest.permission;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import host.Device;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class PrivacyControlActivityTest {

    /**
     * Installs an app that requests the given permissions, of which the first `granted` are granted.
     */
    public static void installApp(Application app, String packageName, CharSequence label, int granted, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = permissions;
        // The flags array has the same length as permissions; entries from index granted onward
        // stay 0, so those permissions count as requested but not granted.
        info.requestedPermissionsFlags = new int[permissions.length];
        // A granted count above permissions.length would index past the array; callers pass counts
        // up to the array length.
        for (int i = 0; i < granted; i++) {
            info.requestedPermissionsFlags[i] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Installs three apps; with the stub server's weights (sum 100, safe 0.1, dangerous 0.25) they rate
     * 0.30 (the ungranted CAMERA left out), 0.12 and 0.01.
     */
    static void installApps(Application app) {
        installApp(app, "com.example.notes", "Notes", 1, permission.INTERNET);
        // A styled label, as a <b> string resource gives it.
        installApp(app, "com.example.maps", Html.fromHtml("<b>Maps</b>", 0), 3,
                permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION, permission.INTERNET);
        installApp(app, "com.example.spy", "Spy", 4, permission.READ_SMS, permission.SEND_SMS,
                permission.RECORD_AUDIO, permission.ACCESS_FINE_LOCATION, permission.CAMERA);
    }

    static List<String> rows(PrivacyControlActivity screen) {
        List<String> rows = new ArrayList<>();
        // Each row is built straight from the adapter with a null convert view, so every position
        // gets its own fresh view.
        for (int i = 0; i < screen.adapter.getCount(); i++) {
            android.view.View row = screen.adapter.getView(i, null, screen.appList);
            // String concatenation turns the CharSequence into plain text and drops its styling,
            // which is why the bold Maps label appears as plain "Maps" in RATED.
            rows.add(((TextView) row.findViewById(R.id.txt_app_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.txt_privacy_rating)).getText());
        }
        return rows;
    }

    /**
     * Rows are listed highest rating first. Each percentage is a rating from installApps times
     * 100, for example 0.30 becomes 30%. Each mark follows markOf: 0.30 is at least 0.25, so
     * Dangerous; 0.12 lies between 0.1 and 0.25, so Risky; 0.01 is at most 0.1, so Safe.
     */
    static final String RATED = "[Spy: Privacy rating 30% · Dangerous, Maps: Privacy rating 12% · Risky,"
            + " Notes: Privacy rating 1% · Safe]";

    /**
     * Registers as on first run and opens the dashboard, which starts the SDK parts.
     */
    static DashboardActivity registerAndOpenDashboard(Application app) {
        FirstRun.register("Alice", "alice@example.org", "1234");
        // The intent started during registration is reused to build the dashboard, and the
        // isFinishing check shows the dashboard accepted it.
        Intent dashboardIntent = shadowOf(app).getNextStartedActivity();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, dashboardIntent).setup().get();
        assertFalse(dashboard.isFinishing());
        // Clearing matters because openFromDashboard takes the next started activity and asserts
        // it is the privacy-control screen; any intent left over from registration would come
        // first.
        shadowOf(app).clearNextStartedActivities();
        return dashboard;
    }

    static PrivacyControlActivity openFromDashboard(Application app, DashboardActivity dashboard) throws Exception {
        dashboard.privacyControlButton.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyControlActivity.class.getName(), next.getComponent().getClassName());
        PrivacyControlActivity screen = Robolectric.buildActivity(PrivacyControlActivity.class, next).setup().get();
        String updating = screen.getString(R.string.privacy_control_updating);
        // Sleeping before each idle gives background work time to post its result to the main
        // looper. 200 passes of 50 ms cap the wait at about 10 seconds, after which the caller's
        // assertions fail instead of hanging.
        for (int i = 0; i < 200 && updating.contentEquals(screen.statusText.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    @Test
    public void dashboardButtonListsInstalledAppsRatedAgainstFetchedWeights() throws Exception {
        Application app = Device.install();
        installApps(app);
        PrivacyControlActivity screen = openFromDashboard(app, registerAndOpenDashboard(app));

        assertEquals(screen.getString(R.string.privacy_control_updated), screen.statusText.getText().toString());
        assertEquals(RATED, rows(screen).toString());
    }

    @Test
    public void serverDownShowsDownloadErrorAndRatesWithStoredWeights() throws Exception {
        Application app = Device.install();
        installApps(app);
        DashboardActivity dashboard = registerAndOpenDashboard(app);
        try {
            // With the server stopped before any successful fetch, nothing is stored yet, so the
            // first opening shows both the error and the no-weights line and lists no apps.
            StubServer.stop();
            PrivacyControlActivity first = openFromDashboard(app, dashboard);
            assertEquals(first.getString(R.string.privacy_control_download_error) + "\n"
                    + first.getString(R.string.privacy_control_no_weights), first.statusText.getText().toString());
            assertEquals(0, first.adapter.getCount());

            // One opening with the server up stores the weights. After stopping it again, the next
            // opening rates with the stored weights and must still match RATED.
            StubServer.ensureStarted();
            openFromDashboard(app, dashboard);
            StubServer.stop();
            PrivacyControlActivity again = openFromDashboard(app, dashboard);
            assertEquals(again.getString(R.string.privacy_control_download_error) + "\n"
                    + again.getString(R.string.privacy_control_stored_weights), again.statusText.getText().toString());
            assertEquals(RATED, rows(again).toString());
        } finally {
            // The server is restarted in finally, so a failed assertion does not leave it stopped
            // for the tests that follow.
            StubServer.ensureStarted();
        }
    }

    @Test
    public void markIsSafeUpToSafeThresholdDangerousFromDangerousOnRiskyBetween() {
        // Each threshold takes its boundary value: 0.1 equal to the safe threshold is still safe,
        // 0.25 equal to the dangerous threshold is already dangerous, and 0.1001 and 0.2499 just
        // inside both fall to risky.
        assertEquals(R.string.privacy_rating_safe, PrivacyControlActivity.markOf(0.1, 0.1, 0.25));
        assertEquals(R.string.privacy_rating_risky, PrivacyControlActivity.markOf(0.1001, 0.1, 0.25));
        assertEquals(R.string.privacy_rating_risky, PrivacyControlActivity.markOf(0.2499, 0.1, 0.25));
        assertEquals(R.string.privacy_rating_dangerous, PrivacyControlActivity.markOf(0.25, 0.1, 0.25));
    }
}
