package com.melnozo.mymobilesecurity.intent;

import android.content.Context;
import android.content.Intent;

import com.melnozo.mymobilesecurity.service.ActivationIntentService;

/**
 * Starts ActivationIntentService with an order id, and builds the broadcast that reports the
 * activation's status code.
 */
public class ActivationIntent extends Intent {
    public static final String EXTRA_ORDER_ID = "extra.order_id";
    public static final String EXTRA_STATUS_CODE = "extra.status_code";

    public ActivationIntent(Context context, String orderId) {
        super(context, ActivationIntentService.class);
        putExtra(EXTRA_ORDER_ID, orderId);
    }

    public static String getActivationOrderId(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_ORDER_ID);
    }

    public static Intent getBroadCastIntent(String action, int statusCode) {
        return new Intent(action).putExtra(EXTRA_STATUS_CODE, statusCode);
    }

    /**
     * -1 (Activation.ACTIVATION_INVALID_STATUS) when the broadcast carries no code.
     */
    public static int getStatusCode(Intent broadcast) {
        return broadcast.getIntExtra(EXTRA_STATUS_CODE, -1);
    }
}
