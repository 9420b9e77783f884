package com.melnozo.mymobilesecurity.controller;

import com.melnozo.mymobilesecurity.FirstRun;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melnozo.mymobilesecurity.model.License;
import com.melnozo.mymobilesecurity.model.LicenseStatusResponse;
import com.melnozo.mymobilesecurity.preferences.LicensePreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the licence tests share: first-run registration as the user does it, running a service the
 * app started as the system would, and a paid licence that only tests may store.
 */
public final class LicenseTestSupport {

    public static void register(String name, String email) {
        assertTrue(FirstRun.register(name, email, "secret1").isFinishing());
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Takes the app's latest start request for the service and runs it until the service stops
     * itself.
     */
    public static <T extends Service> T runStartedService(Application app, Class<T> type) throws InterruptedException {
        Intent intent = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(type.getName())) {
                intent = started;
            }
        }
        assertTrue("not started: " + type.getSimpleName(), intent != null);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        await(() -> shadowOf(controller.get()).isStoppedBySelf());
        return controller.get();
    }

    public static void storePaidLicence(Context context, int type, int status, long expirationDate) {
        License license = new License(expirationDate, "TEST-SERIAL", type, 0);
        license.setStatus(status);
        LicensePreferencesHelper.getInstance(context).setLicense(license);
    }

    public static void storePaidLicence(Context context) {
        storePaidLicence(context, License.TYPE_PREMIUM, LicenseStatusResponse.LICENSE_VALID_SERIAL, 0);
    }
}
