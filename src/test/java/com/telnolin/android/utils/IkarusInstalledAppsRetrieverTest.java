/*
 * Checks the three installed-app queries against a shadow package manager holding three packages:
 * a launchable app with its data under /data, an app with its data dir under /system, and a
 * FLAG_SYSTEM app with its data under /data. The full set must contain the test app, the
 * launchable app and the /system app. The non-system set must leave out both system-like apps.
 * Only the launchable app may come back as a launcher entry.
 */
package com.telnolin.android.utils;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import com.melnozo.mymobilesecurity.FreshAppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.Set;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class IkarusInstalledAppsRetrieverTest {

    @Test
    public void installedAppsAreListed() {
        Application app = Device.install();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        // Adding the activity also creates its package, whose application info is changed below.
        pm.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only this app gets MAIN with LAUNCHER, which makes it the single launchable entry.
        pm.addIntentFilterForActivity(game, launcher);
        pm.getInternalMutablePackageInfo("com.example.game").applicationInfo.dataDir = "/data/user/0/com.example.game";
        pm.addActivityIfNotPresent(new ComponentName("com.example.system", "com.example.system.Settings"));
        // A data dir outside /data is the only system marker on this app; it has no system flag.
        pm.getInternalMutablePackageInfo("com.example.system").applicationInfo.dataDir = "/system/app/settings";
        // A preinstalled system app keeps its data under /data like any other.
        pm.addActivityIfNotPresent(new ComponentName("com.example.preinstalled", "com.example.preinstalled.Main"));
        ApplicationInfo preinstalled = pm.getInternalMutablePackageInfo("com.example.preinstalled").applicationInfo;
        preinstalled.dataDir = "/data/user/0/com.example.preinstalled";
        // This app has the flag but a /data dir, so the non-system filter must also look at the
        // flag.
        preinstalled.flags |= ApplicationInfo.FLAG_SYSTEM;

        Set<String> all = IkarusInstalledAppsRetriever.retrieveInstalledApps(app);
        assertTrue(all.containsAll(List.of(app.getPackageName(), "com.example.game", "com.example.system")));
        Set<String> nonSystem = IkarusInstalledAppsRetriever.retrieveInstalledNonSystemApps(app);
        assertTrue(nonSystem.contains("com.example.game"));
        assertFalse(nonSystem.contains("com.example.system"));
        // Both exclusions hold: one by data dir, one by the system flag.
        assertFalse(nonSystem.contains("com.example.preinstalled"));
        List<ResolveInfo> launchable = IkarusInstalledAppsRetriever.retrieveInstalledAppsInfo(app);
        // Neither the test app nor the other two packages has a launcher filter here, so only the
        // game is listed.
        assertEquals(1, launchable.size());
        assertEquals(game.getClassName(), launchable.get(0).activityInfo.name);
        // A null context is rejected with NullPointerException.
        assertThrows(NullPointerException.class, () -> IkarusInstalledAppsRetriever.retrieveInstalledApps(null));
    }
}
