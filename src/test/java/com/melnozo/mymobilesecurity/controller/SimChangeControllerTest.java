/*
 * Exercises the anti-theft SIM change alert. With the alert on, inserting a SIM whose identity
 * differs from the one seen at setup texts the saved reporting number and sends a report to the
 * backend at REPORT_PATH. startWithOwnSim installs the app, grants phone-state and SMS
 * permissions, inserts the owner's SIM, saves the number and sets the screen's switch, then clears
 * recorded backend requests so only later reports count. insertSim sets the telephony shadow's
 * fields and broadcasts SIM_STATE_CHANGED, idling the main looper so the receiver runs before any
 * assertion.
 */
package com.melnozo.mymobilesecurity.controller;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.activity.AntiTheftSimChangeActivity;
import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import host.Device;
import stubserver.BackendHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshAppRunner.class)
public class SimChangeControllerTest {

    private static final String REPORTING_NUMBER = "+436649876543";
    /**
     * Backend path of the SIM-change report; BackendHandler's recorded requests are looked up by
     * it.
     */
    private static final String REPORT_PATH = "/antitheft/simchange";

    private Application app;
    private ShadowTelephonyManager telephony;

    /** The owner's SIM is in and seen; the user saved a reporting number and set the SIM-change switch. */
    private void startWithOwnSim(boolean alertOn) {
        app = Device.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // The owner's SIM is inserted before the alert is set up, so later inserts are compared
        // against it.
        insertSim("8943010000000000001", "232010000000001", "23201", "A1");
        AntiThiefPreferencesHelper.getInstance(app).setReportingNumber(REPORTING_NUMBER);
        AntiTheftSimChangeActivity screen = Robolectric.buildActivity(AntiTheftSimChangeActivity.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.sim_change_switch)).setChecked(alertOn);
        // Drops any report recorded during setup, so a later lastRequest finds only reports sent
        // by the test.
        BackendHandler.state(BackendHandler.REQUESTS).remove(REPORT_PATH);
    }

    private void insertSim(String serial, String subscriberId, String operator, String operatorName) {
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimSerialNumber(serial);
        telephony.setSubscriberId(subscriberId);
        telephony.setSimOperator(operator);
        telephony.setSimOperatorName(operatorName);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void newSimIsReportedToServerAndReportingNumber() throws InterruptedException {
        startWithOwnSim(true);
        // Setup alone sends no SMS.
        assertNull(sms().getLastSentTextMessageParams());

        insertSim("8943030000000000002", "232030000000002", "23203", "Magenta");

        ShadowSmsManager.TextSmsParams alert = sms().getLastSentTextMessageParams();
        assertEquals(REPORTING_NUMBER, alert.getDestinationAddress());
        assertEquals(app.getString(R.string.sim_change_sms_text, "Magenta"), alert.getText());
        // The backend report arrives asynchronously, so the test polls every 100 ms for up to ten
        // seconds.
        String report = null;
        for (int i = 0; i < 100 && report == null; i++) {
            Thread.sleep(100);
            report = BackendHandler.lastRequest(REPORT_PATH);
        }
        // The request body must carry the new SIM's serial, operator code and subscriber id as
        // JSON fields.
        assertTrue(report, report.contains("\"SimSerial\":\"8943030000000000002\"")
                && report.contains("\"ProviderId\":\"23203\"") && report.contains("\"SubscriberId\":\"232030000000002\""));
    }

    @Test
    public void failedAlertSmsIsSentAgainLater() {
        startWithOwnSim(true);
        insertSim("8943030000000000002", "232030000000002", "23203", "Magenta");
        ShadowSmsManager.TextSmsParams alert = sms().getLastSentTextMessageParams();
        // Clearing the recorded SMS lets the test tell whether the retry really sends again.
        sms().clearLastSentTextMessageParams();

        // The radio reports the SMS as not sent; the retry is scheduled a minute later.
        try {
            // Sending the SMS's sent intent with an error result code is how a failed send reaches
            // the app.
            alert.getSentIntent().send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
        // A trigger more than 50 seconds ahead confirms the one-minute delay, allowing for elapsed
        // time.
        assertTrue(retry.getTriggerAtMs() - System.currentTimeMillis() > 50000);
        // Nothing is resent before the alarm fires.
        assertNull(sms().getLastSentTextMessageParams());

        // Firing the retry alarm must send the alert to the reporting number again.
        alarms.fireAlarm(retry);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(REPORTING_NUMBER, sms().getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void nothingIsReportedWhileTheAlertIsOffOrTheSimNotReady() throws InterruptedException {
        // With the switch off, a new SIM is neither texted nor reported.
        startWithOwnSim(false);
        insertSim("8943030000000000002", "232030000000002", "23203", "Magenta");
        assertNull(sms().getLastSentTextMessageParams());

        // Switching the alert on later does not report the SIM seen before.
        AntiTheftSimChangeActivity screen = Robolectric.buildActivity(AntiTheftSimChangeActivity.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.sim_change_switch)).setChecked(true);
        // This SIM was already seen while the alert was off, so switching the alert on and
        // inserting it again reports nothing.
        insertSim("8943030000000000002", "232030000000002", "23203", "Magenta");
        assertNull(sms().getLastSentTextMessageParams());

        // While the SIM is still loading its id is not compared.
        telephony.setSimState(TelephonyManager.SIM_STATE_NOT_READY);
        telephony.setSimSerialNumber(null);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sms().getLastSentTextMessageParams());
        // A short wait gives any asynchronous report time to reach the backend before the test
        // checks that none did.
        Thread.sleep(300);
        assertNull(BackendHandler.lastRequest(REPORT_PATH));
    }
}
