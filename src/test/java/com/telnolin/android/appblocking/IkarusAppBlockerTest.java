/*
 * These tests cover the app blocker on a simulated device. The device has a home launcher and a
 * game, with usage-stats access and the overlay permission granted. The blocker is initialised
 * with BlockScreen and with 7 as the foreground notification id. launch() fakes an app coming to
 * the foreground by adding a MOVE_TO_FOREGROUND usage event and advancing the main looper, so the
 * launch detector can react; a started BlockScreen intent means the app was blocked. All helpers
 * share the static app, so startBlocking() or a direct Device.install() must run before install()
 * or launch().
 */
package com.telnolin.android.appblocking;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.PowerManager;
import android.os.Process;

import com.melnozo.mymobilesecurity.FreshAppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.concurrent.TimeUnit;

import host.Device;
import unnamed.BlockedAppStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class IkarusAppBlockerTest {

    /**
     * GAME is the app the tests block. HOME is registered only as the home screen and is used to
     * leave GAME without opening another app.
     */
    static final String GAME = "com.example.game";
    static final String HOME = "com.example.launcher";

    /** The caller's block screen. */
    public static class BlockScreen extends Activity {
    }

    /**
     * The device under test, set at the start of each test and read by install() and launch().
     */
    static Application app;

    /** A device with a launcher and a game, usage access and overlay granted; blocking started. */
    static void startBlocking() {
        app = Device.install();
        install(HOME, Intent.CATEGORY_HOME);
        install(GAME, Intent.CATEGORY_LAUNCHER);
        // The usage-stats app op is allowed for this app's own uid and package, so the detector
        // may read usage events.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        // 7 is the notification id that the tests later read back from the detector's foreground
        // notification.
        IkarusAppBlocker.initialize(app, BlockScreen.class, new Notification.Builder(app, "blocking").build(), 7, "blocking", "App blocking");
        IkarusAppBlocker.start();
        // "1234" is the password that the unlock calls below must match.
        IkarusAppBlockerPassword.setPassword("1234", app);
    }

    static void install(String packageName, String category) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // A main activity with a MAIN filter and the given category, plus DEFAULT, makes the
        // package resolve as a launcher app or a home app in package-manager queries.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Brings the app to the foreground and lets the detector poll; returns the blocked package shown, or null. */
    static String launch(String packageName) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The main looper advances 250 ms, which runs any checks the detector has scheduled in
        // that window.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        // getNextStartedActivity consumes the intent, so each launch() sees only activities
        // started after the previous call.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        // Any activity started at this point must be the block screen.
        assertEquals(BlockScreen.class.getName(), started.getComponent().getClassName());
        // The block screen receives the blocked package name under the blocker's extra key.
        return started.getStringExtra(IkarusAppBlocker.getBlockScreenActivityIntentExtraKey());
    }

    @Test
    public void blockedAppShowsBlockScreenUntilUnlockedAndRelocksOnScreenOff() {
        startBlocking();
        IkarusAppBlocker.setAppsToBeBlocked(List.of(GAME));
        // The blocker started the detector service. The test builds the service from that intent
        // and runs create and startCommand, because Robolectric does not run started services by
        // itself.
        IkarusAppLaunchDetector detector = Robolectric.buildService(IkarusAppLaunchDetector.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals(7, shadowOf(detector).getLastForegroundNotificationId());

        assertEquals(GAME, launch(GAME));
        // A wrong password leaves GAME locked; the right one unlocks it.
        assertFalse(IkarusAppBlocker.unlockAppByPassword("4321", GAME));
        assertTrue(IkarusAppBlocker.unlockAppByPassword("1234", GAME));
        // Going home and returning to GAME shows no block screen, so the unlock outlasts leaving
        // the app.
        launch(HOME);
        assertNull(launch(GAME));

        // In the default mode, a screen-off broadcast locks GAME again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        launch(HOME);
        assertEquals(GAME, launch(GAME));
    }

    @Test
    public void blockingRules() {
        Device.install();
        // Both the blocker and the detector throw their own "not initialised" exceptions until
        // initialize() has run.
        assertThrows(IkarusAppBlockerNotInitializedException.class, () -> IkarusAppBlocker.setAppsToBeBlocked(List.of(GAME)));
        assertThrows(IkarusAppLaunchDetectorNotInitializedException.class, () -> IkarusAppLaunchDetector.registerListener(IkarusAppBlocker.launchListener));
        startBlocking();
        // Only GAME is listed; the home launcher is not counted as a non-system app.
        List<BlockedApp> known = IkarusAppBlocker.getNonSystemApps();
        assertEquals(1, known.size());
        assertEquals(GAME, known.get(0).getAppPackageName());

        // A list that includes this app's own package leaves nothing blocked: the first known app
        // reports unblocked, and GAME opens freely.
        IkarusAppBlocker.setAppsToBeBlocked(List.of(GAME, app.getPackageName()));
        assertFalse(IkarusAppBlocker.getAllApps().get(0).isBlocked());
        assertNull(launch(GAME));

        IkarusAppBlocker.setAppsToBeBlocked(List.of(GAME));
        // An empty name throws, null gives a NullPointerException, and a package that is not
        // blocked returns false even with the right password.
        assertThrows(IkarusAppBlockerIllegalPackageNameException.class, () -> IkarusAppBlocker.unlockAppByPassword("1234", ""));
        assertThrows(NullPointerException.class, () -> IkarusAppBlocker.unlockAppByPassword("1234", null));
        assertFalse(IkarusAppBlocker.unlockAppByPassword("1234", HOME));
        assertTrue(IkarusAppBlocker.unlockAppByPassword("1234", GAME));
        // Switching to a different app, rather than home as in the first test, locks GAME again in
        // the default mode.
        launch("com.example.mail");
        assertEquals(GAME, launch(GAME));

        // After a reset, GAME is no longer blocked and the stored password no longer matches.
        IkarusAppBlocker.resetAppBlocking();
        launch(HOME);
        assertNull(launch(GAME));
        assertFalse(IkarusAppBlockerPassword.isPasswordCorrect("1234", app));

        IkarusAppBlocker.setAppsToBeBlocked(List.of(GAME));
        // Once stopped, the blocker blocks nothing, even with GAME on the list.
        IkarusAppBlocker.stop();
        launch(HOME);
        assertNull(launch(GAME));
    }

    @Test
    public void initializeWithoutNotificationSyncsAStoreOfEqualSizeAndRunsInForeground() {
        app = Device.install();
        install(GAME, Intent.CATEGORY_LAUNCHER);
        // Stored by an earlier start; the app has been uninstalled since, and the game installed.
        ApplicationInfo removed = new ApplicationInfo();
        removed.packageName = "com.example.removed";
        new BlockedAppStore(app).addApp(app, removed);

        // Even with a null notification, the detector still runs in the foreground under id 7.
        IkarusAppBlocker.initialize(app, BlockScreen.class, null, 7, "blocking", "App blocking");
        List<BlockedApp> known = IkarusAppBlocker.getAllApps();
        assertEquals(1, known.size());
        assertEquals(GAME, known.get(0).getAppPackageName());

        IkarusAppLaunchDetector detector = Robolectric.buildService(IkarusAppLaunchDetector.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals(7, shadowOf(detector).getLastForegroundNotificationId());
    }

    @Test
    public void withScreenOffBlockingAnUnlockLastsUntilTheScreenIsOff() {
        startBlocking();
        // When blocking is tied to the screen turning off, an unlock survives switching to another
        // app.
        IkarusAppBlocker.blockAppsAfterScreenIsOff(true);
        IkarusAppBlocker.setAppsToBeBlocked(List.of(GAME));
        assertTrue(IkarusAppBlocker.unlockAppByPassword("1234", GAME));
        launch("com.example.mail");
        assertNull(launch(GAME));

        // A screen-off broadcast while the power manager still reports the device as interactive
        // does not lock GAME.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        launch(HOME);
        assertNull(launch(GAME));

        // Only after the device reports itself non-interactive does the broadcast lock GAME again.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        launch(HOME);
        assertEquals(GAME, launch(GAME));
    }
}
