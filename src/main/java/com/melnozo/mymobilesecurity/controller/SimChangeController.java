/*
 * Links SIM change detection to anti-theft reporting. After initialize registers this object as
 * listener, each change reads the subscriber and operator ids and hands them, with the new SIM id,
 * to AntiTheftController for the server report. It then sends an SMS to the reporting number saved
 * in the anti-theft preferences. The one instance from getInstance keeps the application context
 * and an initialized flag, so repeated initialize calls start and register only once.
 */
package com.melnozo.mymobilesecurity.controller;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;
import com.melnozo.mymobilesecurity.receiver.SimChangeSMSStatusReceiver;
import com.telnolin.android.theftprotection.IkarusSimChangeDetector;

import java.util.Objects;

import timber.log.Timber;

/**
 * Watches for a changed SIM card and reports it to the server and by SMS to the reporting number.
 */
public class SimChangeController implements IkarusSimChangeDetector.Listener {

    public static SimChangeController instance;
    public final Context context;
    /**
     * Set after the first initialize so that later calls return at once.
     */
    public boolean initialized = false;

    /**
     * Wraps the application context, so the shared instance never holds an activity.
     */
    public static SimChangeController getInstance(Context context) {
        if (instance == null) {
            instance = new SimChangeController(context.getApplicationContext());
        }
        return instance;
    }

    public SimChangeController(Context context) {
        this.context = context;
    }

    /**
     * Starts the detector and listens; the user turns detection on or off on the SIM-change screen.
     */
    public void initialize() {
        if (initialized) {
            return;
        }
        IkarusSimChangeDetector.initialize(context);
        IkarusSimChangeDetector.registerListener(this);
        initialized = true;
    }

    @Override
    public void onSimChanged(String oldSimId, String newSimId) {
        LogController.log("SIM card changed");
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String subscriberId = "";
        try {
            // Reading the subscriber id needs phone-state permission; without it, or when it is
            // null, an empty string is reported instead.
            subscriberId = Objects.toString(manager.getSubscriberId(), "");
        } catch (SecurityException e) {
            Timber.w(e, "Subscriber id not readable");
        }
        // The operator as mobile country and network code; null becomes empty.
        String providerId = Objects.toString(manager.getSimOperator(), "");
        // The server report goes first, then the SMS, and the old SIM id is not passed on.
        AntiTheftController.getInstance(context).reportSIMChange(providerId, subscriberId, newSimId);
        sendSimChangeSms();
    }

    @Override
    public void onPermissionNotAvailable(String permission) {
        LogController.log("SIM change detection lacks permission " + permission);
    }

    /**
     * Sends the SIM-change SMS to the saved reporting number; SimChangeSMSStatusReceiver gets the
     * sent status and schedules a retry on failure.
     */
    public void sendSimChangeSms() {
        String number = AntiThiefPreferencesHelper.getInstance(context).getReportingNumber();
        // Without a saved number no SMS is sent, and the server report has already gone.
        if (TextUtils.isEmpty(number)) {
            LogController.log("No reporting number saved, SIM change not sent by SMS");
            return;
        }
        // Sending without the permission would throw a SecurityException, so the SMS is skipped
        // instead.
        if (context.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            LogController.log("SEND_SMS permission not available, SIM change not sent by SMS");
            return;
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = Objects.toString(manager.getSimOperatorName(), "");
        // The operator name of the new SIM is put into the message text and is empty when unknown.
        String text = context.getString(R.string.sim_change_sms_text, operator);
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, SimChangeSMSStatusReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        // Sent as a single text message; only the sent status comes back, since no delivery intent
        // is given.
        SmsManager.getDefault().sendTextMessage(number, null, text, sentIntent, null);
        LogController.log("SIM change reported by SMS to " + number);
    }
}
