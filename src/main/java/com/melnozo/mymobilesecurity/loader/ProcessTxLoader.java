/*
 * Sends a billing-library Purchase, with the serial number and the payload from the prepare step,
 * to LicenseController.processTx on ServerLoader's background thread. The ServerResponse is cached
 * until reset, and a StatusCode of 0 in it means success.
 */
package com.melnozo.mymobilesecurity.loader;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.model.ServerResponse;

public class ProcessTxLoader extends ServerLoader<ServerResponse> {
    public final Purchase purchase;
    public final String serialNumber;
    public final String payload;

    public ProcessTxLoader(Context context, Purchase purchase, String serialNumber, String payload) {
        super(context);
        this.purchase = purchase;
        this.serialNumber = serialNumber;
        this.payload = payload;
    }

    @Override
    public ServerResponse call(LicenseController licenseController) {
        return licenseController.processTx(purchase, serialNumber, payload);
    }
}
