/*
 * Asks the server to prepare an in-app purchase of one SKU for one serial number, passing the
 * price and currency on unchanged. ServerLoader runs call() in the background and caches the
 * PrepareTxResponse, whose payload the verify and process steps send back.
 */
package com.melnozo.mymobilesecurity.loader;

import android.content.Context;

import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.model.inapp.PrepareTxResponse;

public class PrepareTxLoader extends ServerLoader<PrepareTxResponse> {
    public final String sku;
    public final String serialNumber;
    /**
     * Price in micro-units as the billing library reports it: a price of 4.99 arrives as 4990000.
     */
    public final long priceAmountMicros;
    public final String currencyCode;

    public PrepareTxLoader(Context context, String sku, String serialNumber, long priceAmountMicros, String currencyCode) {
        super(context);
        this.sku = sku;
        this.serialNumber = serialNumber;
        this.priceAmountMicros = priceAmountMicros;
        this.currencyCode = currencyCode;
    }

    @Override
    public PrepareTxResponse call(LicenseController licenseController) {
        return licenseController.prepareTx(sku, serialNumber, priceAmountMicros, currencyCode);
    }
}
