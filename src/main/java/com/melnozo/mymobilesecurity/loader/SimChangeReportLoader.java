/*
 * Passes the provider id, subscriber id and SIM serial to LicenseController.reportSimChange
 * exactly as the caller read them, on ServerLoader's background thread. The ServerResponse stays
 * cached until reset, so starting the loader again returns it without sending a second report.
 */
package com.melnozo.mymobilesecurity.loader;

import android.content.Context;

import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.model.ServerResponse;

/**
 * Reports a changed SIM card to the server.
 */
public class SimChangeReportLoader extends ServerLoader<ServerResponse> {
    public final String providerId;
    public final String subscriberId;
    public final String simSerial;

    public SimChangeReportLoader(Context context, String providerId, String subscriberId, String simSerial) {
        super(context);
        this.providerId = providerId;
        this.subscriberId = subscriberId;
        this.simSerial = simSerial;
    }

    @Override
    public ServerResponse call(LicenseController licenseController) {
        return licenseController.reportSimChange(providerId, subscriberId, simSerial);
    }
}
