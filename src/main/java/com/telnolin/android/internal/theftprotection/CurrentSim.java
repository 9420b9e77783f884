package com.telnolin.android.internal.theftprotection;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.telnolin.android.internal.utils.Log;

import java.util.Objects;

/**
 * Id of the SIM card in the device, and the stored id of the SIM seen before.
 */
public final class CurrentSim {

    /**
     * @return the SIM serial number, else the subscriber id, else (where the app may read neither,
     *         from Android 10 on) the SIM operator code; "" when no SIM is inserted.
     */
    public static String get(Context context) {
        Objects.requireNonNull(context, "context cannot be null");

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
            return "";

        try {
            String id = manager.getSimSerialNumber();
            if (TextUtils.isEmpty(id))
                id = manager.getSubscriberId();
            if (!TextUtils.isEmpty(id))
                return id;
        } catch (SecurityException e) {
            Log.w("SIM serial number and subscriber id not readable", e);
        }

        String operator = manager.getSimOperator();
        return operator == null ? "" : operator;
    }

    /**
     * Stores the id as the previous SIM, which the next SIM-change check compares against.
     */
    public static void set(Context context, String simId) {
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(simId, "simId cannot be null");

        SimChangePreferenceKeys.PREVIOUS_SIM_CARD_ID.set(context, simId);
    }
}
