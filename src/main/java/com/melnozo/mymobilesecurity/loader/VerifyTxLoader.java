/*
 * Has the server check a billing-library Purchase against the payload from the prepare step,
 * through LicenseController.verifyTx on ServerLoader's background thread. Unlike processing, it
 * sends no serial number. The ServerResponse stays cached until reset.
 */
package com.melnozo.mymobilesecurity.loader;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.model.ServerResponse;

public class VerifyTxLoader extends ServerLoader<ServerResponse> {
    public final Purchase purchase;
    public final String payload;

    public VerifyTxLoader(Context context, Purchase purchase, String payload) {
        super(context);
        this.purchase = purchase;
        this.payload = payload;
    }

    @Override
    public ServerResponse call(LicenseController licenseController) {
        return licenseController.verifyTx(purchase, payload);
    }
}
