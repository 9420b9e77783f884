/*
 * These Robolectric tests cover sending the push token to the backend. Opening the dashboard
 * starts RegistrationIntentService, and each test runs that service by hand. The tests then check
 * two things: the "sent" flag in GeneralPreferencesHelper, and the stub backend's push-token
 * table, which is keyed by the token. The second test starts the service before any user is
 * registered, sends nothing while the server is stopped, and confirms that the token goes out on a
 * later dashboard visit.
 */
package com.melnozo.mymobilesecurity.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.activity.DashboardActivity;
import com.melnozo.mymobilesecurity.preferences.GeneralPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Set;

import host.Device;
import stubserver.BackendHandler;
import stubserver.StubServer;

import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.await;
import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.register;
import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(FreshAppRunner.class)
public class RegistrationIntentServiceTest {

    /**
     * Opens the dashboard and runs the registration service it starts; true when the token is
     * recorded as sent.
     */
    static boolean openDashboard(Application app) throws Exception {
        // setup() takes the activity through its whole start-up, and the registration service is
        // started during that start-up; runStartedService then executes it synchronously.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        runStartedService(app, RegistrationIntentService.class);
        // The flag stays false when the server refused or could not be reached, so callers can
        // assert on this return value.
        return GeneralPreferencesHelper.getInstance(app).isFcmTokenSentToServer();
    }

    @Test
    public void dashboardRegistersTheIssuedTokenAfterFirstRun() throws Exception {
        Application app = Device.install();
        register("Ann", "ann.push@example.org");
        openDashboard(app);

        GeneralPreferencesHelper preferences = GeneralPreferencesHelper.getInstance(app);
        // The preference getter is passed as a condition, so the test waits for the send to finish
        // before it reads the backend table.
        await(preferences::isFcmTokenSentToServer);
        // The backend stores the token as a key, with "com.melnozo.map" as its value.
        assertEquals("com.melnozo.map", BackendHandler.state(BackendHandler.PUSH_TOKENS).get(preferences.getPushToken()));
        // The token service holds the device's subscription to each configured topic.
        assertEquals(Set.of(RegistrationIntentService.topics), app.getSharedPreferences("host.firebase_token_service",
                Context.MODE_PRIVATE).getStringSet("topics", null));
    }

    @Test
    public void tokenWaitsForEulaAndIsSentOnTheNextDashboardAfterServerWasDown() throws Exception {
        Application app = Device.install();
        GeneralPreferencesHelper preferences = GeneralPreferencesHelper.getInstance(app);
        // The service is started the way the system would start a foreground service, before
        // register() has run.
        ContextCompat.startForegroundService(app, new Intent(app, RegistrationIntentService.class));
        runStartedService(app, RegistrationIntentService.class);
        // The token is stored locally even though it cannot be sent yet.
        await(() -> preferences.getPushToken() != null);
        String token = preferences.getPushToken();
        // Neither the local flag nor the backend shows the token, because no user has been
        // registered.
        assertFalse(preferences.isFcmTokenSentToServer());
        assertFalse(BackendHandler.state(BackendHandler.PUSH_TOKENS).containsKey(token));

        register("Ann", "ann.push@example.org");
        // The finally block restarts the stub server even if the assertion fails, so later tests
        // find it running.
        try {
            StubServer.stop();
            assertFalse(openDashboard(app));
        } finally {
            StubServer.ensureStarted();
        }
        assertTrue(openDashboard(app));
        // The backend receives the same token that was issued before registration, not a new one.
        assertEquals("com.melnozo.map", BackendHandler.state(BackendHandler.PUSH_TOKENS).get(token));
    }
}
