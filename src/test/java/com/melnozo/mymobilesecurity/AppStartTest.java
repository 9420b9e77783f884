/*
 * Checks two start paths of the app, each in a fresh sandbox. In the first, a first launch makes
 * the dashboard finish at once and hand over to registration. In the second, starting the
 * LeakCanary analyzer process must leave refWatcher unset after onCreate.
 */
package com.melnozo.mymobilesecurity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Process;

import com.melnozo.mymobilesecurity.activity.DashboardActivity;
import com.melnozo.mymobilesecurity.activity.RegisterActivity;
import com.melnozo.mymobilesecurity.application.MyMobileSecurityApp;
import com.squareup.leakcanary.internal.HeapAnalyzerService;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class AppStartTest {

    @Test
    public void firstRunOpensRegistration() {
        Application app = Device.install();
        assertTrue(app instanceof MyMobileSecurityApp);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // With no registration stored, the dashboard finishes during its own setup and queues the
        // registration screen as the next started activity.
        assertTrue(dashboard.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void heapAnalyzerProcessRunsNoAppSetup() {
        MyMobileSecurityApp app = (MyMobileSecurityApp) Device.install();
        // LeakCanary's manifest runs its analyzer service in a process of its own; this is that process.
        ServiceInfo analyzer = new ServiceInfo();
        analyzer.name = HeapAnalyzerService.class.getName();
        analyzer.packageName = app.getPackageName();
        analyzer.processName = app.getPackageName() + ":leakcanary";
        // The service is registered under its own process name, and that process is listed with
        // the current pid, so the running process looks like the analyzer's.
        shadowOf(app.getPackageManager()).addOrUpdateService(analyzer);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(
                new ActivityManager.RunningAppProcessInfo(analyzer.processName, Process.myPid(), null)));
        // Cleared so the assertion below sees only what this onCreate call sets, not what install
        // already set.
        app.refWatcher = null;
        // A new process has not asked LeakCanary yet.
        LeakCanaryInternals.isInAnalyzerProcess = null;

        app.onCreate();
        assertNull(app.refWatcher);
    }
}
