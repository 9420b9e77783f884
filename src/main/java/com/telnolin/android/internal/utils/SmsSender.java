package com.telnolin.android.internal.utils;

import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Sends a text SMS through the platform SmsManager, in several parts when it is too long for one.
 */
public final class SmsSender {

    public static void sendSms(String to, String text) {
        Objects.requireNonNull(to, "to cannot be null");
        Objects.requireNonNull(text, "text cannot be null");

        SmsManager manager = SmsManager.getDefault();
        ArrayList<String> parts = manager.divideMessage(text);

        Log.i("Sending SMS to " + to);
        if (parts.size() > 1)
            manager.sendMultipartTextMessage(to, null, parts, null, null);
        else
            manager.sendTextMessage(to, null, text, null, null);
    }
}
