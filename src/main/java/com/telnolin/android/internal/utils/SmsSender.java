package com.telnolin.android.internal.utils;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.Objects;

/**
 * Sends a text SMS through the platform SmsManager, in several parts when it is too long for one.
 */
public final class SmsSender {

    public static void sendSms(String to, String text) {
        Objects.requireNonNull(to, "to cannot be null");
        Objects.requireNonNull(text, "text cannot be null");

        SmsManager manager = SmsManager.getDefault();

        Log.i("Sending SMS to " + to);
        if (SmsMessage.calculateLength(text, false)[0] > 1)
            manager.sendMultipartTextMessage(to, null, manager.divideMessage(text), null, null);
        else
            manager.sendTextMessage(to, null, text, null, null);
    }
}
