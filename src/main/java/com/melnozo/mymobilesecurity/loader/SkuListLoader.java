/*
 * Fetches the SKU ids offered for one serial number through LicenseController.getSkuList in the
 * background. ServerLoader caches the SkuListResponse until the loader is reset.
 */
package com.melnozo.mymobilesecurity.loader;

import android.content.Context;

import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.model.inapp.SkuListResponse;

public class SkuListLoader extends ServerLoader<SkuListResponse> {
    public final String serialNumber;

    public SkuListLoader(Context context, String serialNumber) {
        super(context);
        this.serialNumber = serialNumber;
    }

    @Override
    public SkuListResponse call(LicenseController licenseController) {
        return licenseController.getSkuList(serialNumber);
    }
}
