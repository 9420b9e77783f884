/*
 * These tests cover licence activation from the reminder screen. Typing an order id and tapping
 * Activate disables the button and starts ActivationIntentService. The test runs the service, and
 * the result broadcast re-enables the button and writes a message into the result view. The tests
 * check that message for a refused order id, an empty order id and an unreachable server, and
 * check the JSON body that the stub server received.
 */
package com.melnozo.mymobilesecurity.service;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.activity.LicenseReminderActivity;
import com.melnozo.mymobilesecurity.controller.LicenseController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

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
public class ActivationIntentServiceTest {

    /**
     * Types the order id on the reminder screen, taps Activate and runs the service it starts;
     * returns the result line the broadcast leaves on the screen.
     */
    static String activate(Application app, LicenseReminderActivity screen, String orderId) throws Exception {
        ((EditText) screen.findViewById(R.id.license_order_id)).setText(orderId);
        screen.findViewById(R.id.license_activate_button).performClick();
        // The button is disabled while the request is pending, so this assertion proves that the
        // click started an activation.
        assertFalse(screen.findViewById(R.id.license_activate_button).isEnabled());
        runStartedService(app, ActivationIntentService.class);
        // The button turning enabled again marks the arrival of the broadcast result; only after
        // that is the result text final.
        await(() -> screen.findViewById(R.id.license_activate_button).isEnabled());
        return ((TextView) screen.findViewById(R.id.license_activation_result)).getText().toString();
    }

    @Test
    public void orderIdFromReminderScreenIsSentAndServerRefusalShown() throws Exception {
        Application app = Device.install();
        register("Ann", "ann.order@example.org");
        LicenseReminderActivity screen = Robolectric.buildActivity(LicenseReminderActivity.class).setup().get();

        // The order id is typed with surrounding spaces, and the sent body on the next lines holds
        // "ORDER-4711", so the id is trimmed before it is sent. The stub server refuses this order
        // id.
        assertEquals(app.getString(R.string.activation_invalid_order_id), activate(app, screen, " ORDER-4711 "));
        String sent = BackendHandler.lastRequest("/license/activate");
        assertTrue(sent, sent.contains("\"OrderId\":\"ORDER-4711\"") && sent.contains("\"Email\":\"ann.order@example.org\""));
        // A refused activation grants no premium features.
        assertFalse(LicenseController.getInstance(app).allowPremiumFeatures());
    }

    @Test
    public void emptyOrderIdBroadcasts400AndUnreachableServer500() throws Exception {
        Application app = Device.install();
        LicenseReminderActivity screen = Robolectric.buildActivity(LicenseReminderActivity.class).setup().get();

        // A whitespace-only id counts as empty and shows the "no order id" message.
        assertEquals(app.getString(R.string.activation_no_order_id), activate(app, screen, "  "));
        try {
            StubServer.stop();
            // With the server stopped, the same call shows the "no internet" message.
            assertEquals(app.getString(R.string.activation_no_internet), activate(app, screen, "ORDER-1"));
        } finally {
            StubServer.ensureStarted();
        }
    }
}
