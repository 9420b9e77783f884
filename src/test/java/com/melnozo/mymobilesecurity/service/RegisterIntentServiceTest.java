/*
 * These tests cover RegisterIntentService, which registers the name and email stored by register()
 * with the stub backend. Success is read from the "successfully registered" flag in
 * GeneralPreferencesHelper. The backend's user table is keyed by email and holds the JSON that was
 * sent.
 */
package com.melnozo.mymobilesecurity.service;

import android.app.Application;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.preferences.GeneralPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.UUID;

import host.Device;
import stubserver.BackendHandler;
import stubserver.StubServer;

import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.register;
import static com.melnozo.mymobilesecurity.controller.LicenseTestSupport.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(FreshAppRunner.class)
public class RegisterIntentServiceTest {

    static boolean registered(Application app) {
        return GeneralPreferencesHelper.getInstance(app).isUserSuccessfullyRegistered();
    }

    @Test
    public void registrationScreenRegistersUserOnServer() throws Exception {
        Application app = Device.install();
        // A random address keeps each run from colliding with users already stored on the shared
        // stub server.
        String email = UUID.randomUUID() + "@example.org";
        register("Ann", email);
        runStartedService(app, RegisterIntentService.class);

        assertTrue(registered(app));
        assertTrue(BackendHandler.state(BackendHandler.USERS).get(email).contains("\"Name\":\"Ann\""));
    }

    @Test
    public void emailRegisteredBeforeCountsAsRegistered() throws Exception {
        Application app = Device.install();
        register("Ann", UUID.randomUUID() + "@example.org");
        // Registering directly through LicenseController returns 0 and leaves the local flag
        // unset. When the service later registers the same email, it finds the email already known
        // and still marks the user as registered.
        assertEquals(0, LicenseController.getInstance(app).registerUser().getResponseCode());
        assertFalse(registered(app));

        runStartedService(app, RegisterIntentService.class);
        assertTrue(registered(app));
    }

    @Test
    public void refusedOrUnsentRegistrationLeavesUserUnregistered() throws Exception {
        Application app = Device.install();
        // An address without '@' is refused, and the flag stays false.
        register("Ann", "ann-at-nowhere");
        runStartedService(app, RegisterIntentService.class);
        assertFalse(registered(app));

        register("Ann", UUID.randomUUID() + "@example.org");
        try {
            StubServer.stop();
            // With the server stopped, no request gets through, so the user stays unregistered.
            runStartedService(app, RegisterIntentService.class);
        } finally {
            StubServer.ensureStarted();
        }
        assertFalse(registered(app));
    }
}
