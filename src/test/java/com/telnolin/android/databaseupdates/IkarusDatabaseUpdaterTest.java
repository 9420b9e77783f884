/*
 * These tests run the database updater against the stub server. Listener records "started", each
 * result name and each missing permission, in order. Its update() method starts an update and
 * pumps the main looper until two new entries arrive. The tests cover a missing READ_PHONE_STATE
 * permission, a server that is down, a download that is not a database, a second start while an
 * update runs, and the main-file URL built from the device identifiers.
 */
package com.telnolin.android.databaseupdates;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.telnolin.android.internal.utils.updating.MainFileUrl;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Device;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class IkarusDatabaseUpdaterTest {

    public static class Listener implements IkarusDatabaseUpdaterListener {
        /**
         * The list is thread-safe because the test polls it while an update is running.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();

        @Override public void onDatabaseUpdateStarted(DatabaseUpdateEvent event) { calls.add("started"); }
        /**
         * Progress is not recorded, so each finished update adds exactly two entries: "started"
         * and its result.
         */
        @Override public void onDatabaseUpdateProgress(DatabaseUpdateEvent event) { }
        @Override public void onDatabaseUpdateCompleted(DatabaseUpdateResult result, DatabaseUpdateEvent event) { calls.add(result.name()); }
        @Override public void onPermissionNotAvailable(String permission) { calls.add(permission); }

        String update(Application app) throws InterruptedException {
            // The size before the start lets the loop wait for exactly this update's two entries.
            int before = calls.size();
            assertTrue(IkarusDatabaseUpdater.start(app, "mymobilesecurity", null));
            // The loop makes at most 500 rounds of 20 ms, about 10 seconds, and stops as soon as
            // both entries are present.
            for (int i = 0; i < 500 && calls.size() < before + 2; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // No progress is reported once the update has finished.
            assertNull(IkarusDatabaseUpdater.getCurrentUpdateProgress());
            // The last entry is the result name, such as "DATABASE_UPDATED" or "NETWORK_ERROR".
            return calls.get(calls.size() - 1);
        }
    }

    static Listener install(boolean phoneState) {
        Application app = Device.install();
        if (phoneState) {
            // The permission is granted before the listener is registered, so the update can read
            // the phone state.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        Listener listener = new Listener();
        IkarusDatabaseUpdater.registerListener(listener);
        return listener;
    }

    @Test
    public void withoutPhoneStatePermissionNothingIsDownloaded() {
        Listener listener = install(false);
        Application app = Device.install();
        assertFalse(IkarusDatabaseUpdater.start(app, "mymobilesecurity", null));
        // Without the permission, the listener gets the permission name and then the
        // PERMISSION_NOT_AVAILABLE result, and never "started".
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE, "PERMISSION_NOT_AVAILABLE"), listener.calls);
        assertNull(IkarusDatabaseUpdater.getCurrentUpdateProgress());
        assertFalse(IkarusDatabaseUpdater.getDatabaseFile(app).exists());
    }

    @Test
    public void serverDownGivesNetworkErrorAndKeepsInstalledDatabase() throws Exception {
        Listener listener = install(true);
        Application app = Device.install();
        // A first successful update installs a database, so the failed update that follows has one
        // to keep.
        assertEquals("DATABASE_UPDATED", listener.update(app));
        StubServer.stop();
        try {
            assertEquals("NETWORK_ERROR", listener.update(app));
        } finally {
            StubServer.ensureStarted();
        }
        // The installed file still carries version 20261216, the version served in the first
        // update.
        assertEquals(20261216L, IkarusDatabaseUpdater.readVersion(IkarusDatabaseUpdater.getDatabaseFile(app)));
        // A failed download leaves no ".tmp" file in the files directory.
        assertEquals(0, app.getFilesDir().list((dir, name) -> name.endsWith(".tmp")).length);
    }

    @Test
    public void downloadThatIsNoDatabaseGivesNetworkErrorAndInstallsNothing() throws Exception {
        Listener listener = install(true);
        Application app = Device.install();
        // The server is pointed at a directory whose database.txt has a version line followed by
        // HTML, so the download is not a database. The finally block restores the published
        // directory.
        File data = Files.createTempDirectory("broken").toFile();
        Files.write(new File(data, "database.txt").toPath(), "version=7\n<html>not a database</html>\n".getBytes(StandardCharsets.UTF_8));
        String published = System.getProperty("stubserver.data");
        System.setProperty("stubserver.data", data.getPath());
        try {
            assertEquals("NETWORK_ERROR", listener.update(app));
        } finally {
            System.setProperty("stubserver.data", published);
        }
        assertFalse(IkarusDatabaseUpdater.getDatabaseFile(app).exists());
    }

    @Test
    public void oneUpdateAtATime() throws Exception {
        Listener listener = install(true);
        Application app = Device.install();
        // A second start while the first update runs returns false and adds no events of its own.
        assertTrue(IkarusDatabaseUpdater.start(app, "mymobilesecurity", null));
        assertFalse(IkarusDatabaseUpdater.start(app, "mymobilesecurity", null));
        for (int i = 0; i < 500 && !listener.calls.contains("DATABASE_UPDATED"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(List.of("started", "DATABASE_UPDATED"), listener.calls);
        assertNull(IkarusDatabaseUpdater.getCurrentUpdateProgress());
    }

    @Test
    public void mainFileUrlCarriesTheDeviceIdentifiers() {
        Application app = Device.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Each identifier is Base64-encoded in URL-safe form, without line breaks or '=' padding:
        // parameter A carries the device id and parameter B carries ANDROID_ID.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        assertEquals("https://updates.example/cgi-bin/mymobilesecurity.pl?A="
                + Base64.encodeToString("356938035643809".getBytes(StandardCharsets.UTF_8), flags)
                + "&B=" + Base64.encodeToString("9774d56d682e549c".getBytes(StandardCharsets.UTF_8), flags),
                MainFileUrl.get(app, "mymobilesecurity"));
    }
}
