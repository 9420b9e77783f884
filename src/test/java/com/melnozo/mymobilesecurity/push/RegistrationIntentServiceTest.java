package com.melnozo.mymobilesecurity.push;

import android.app.Application;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.preferences.GeneralPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.UUID;

import host.Device;
import stubserver.BackendHandler;
import stubserver.StubServer;

import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.register;
import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.runStartedService;
import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.startFirebase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(FreshAppRunner.class)
public class RegistrationIntentServiceTest {

    /**
     * Starts the service as the dashboard does while the token is not yet sent.
     */
    static boolean registerCachedToken(Application app, String token) throws Exception {
        GeneralPreferencesHelper.getInstance(app).setPushToken(token);
        ContextCompat.startForegroundService(app, new Intent(app, RegistrationIntentService.class));
        runStartedService(app, RegistrationIntentService.class);
        return GeneralPreferencesHelper.getInstance(app).isFcmTokenSentToServer();
    }

    @Test
    public void cachedTokenIsRegisteredAndRecordedAsSent() throws Exception {
        Application app = Device.install();
        startFirebase();
        register("Ann", "ann.push@example.org");
        String token = UUID.randomUUID().toString();

        assertTrue(registerCachedToken(app, token));
        assertEquals("com.melnozo.map", BackendHandler.state(BackendHandler.PUSH_TOKENS).get(token));
    }

    @Test
    public void tokenWaitsForEulaAndIsMarkedUnsentWhenServerIsDown() throws Exception {
        Application app = Device.install();
        startFirebase();
        String early = UUID.randomUUID().toString();
        assertFalse(registerCachedToken(app, early));
        assertFalse(BackendHandler.state(BackendHandler.PUSH_TOKENS).containsKey(early));

        register("Ann", "ann.push@example.org");
        assertTrue(registerCachedToken(app, early));
        try {
            StubServer.stop();
            assertFalse(registerCachedToken(app, UUID.randomUUID().toString()));
        } finally {
            StubServer.ensureStarted();
        }
    }
}
