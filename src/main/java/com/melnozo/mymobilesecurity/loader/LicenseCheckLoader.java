/*
 * Asks the server for the licence status of one serial number. ServerLoader runs call() off the
 * main thread with the shared LicenseController and keeps the LicenseStatusResponse, so starting
 * the loader again hands it back without asking again.
 */
package com.melnozo.mymobilesecurity.loader;

import android.content.Context;

import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.model.LicenseStatusResponse;

public class LicenseCheckLoader extends ServerLoader<LicenseStatusResponse> {
    public final String serialNumber;

    public LicenseCheckLoader(Context context, String serialNumber) {
        super(context);
        this.serialNumber = serialNumber;
    }

    @Override
    public LicenseStatusResponse call(LicenseController licenseController) {
        return licenseController.getLicenseStatus(serialNumber);
    }
}
