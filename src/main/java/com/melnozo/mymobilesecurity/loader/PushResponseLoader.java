/*
 * Hands the push request id, a status and a code unchanged to LicenseController.sendPushResponse
 * inside ServerLoader's background load. The ServerResponse is kept until the loader is reset, so
 * a second start redelivers that answer instead of reporting the outcome twice.
 */
package com.melnozo.mymobilesecurity.loader;

import android.content.Context;

import com.melnozo.mymobilesecurity.controller.LicenseController;
import com.melnozo.mymobilesecurity.model.ServerResponse;

/**
 * Tells the server how a remote command sent by push ended.
 */
public class PushResponseLoader extends ServerLoader<ServerResponse> {
    public final String requestId;
    public final int status;
    public final int code;

    public PushResponseLoader(Context context, String requestId, int status, int code) {
        super(context);
        this.requestId = requestId;
        this.status = status;
        this.code = code;
    }

    @Override
    public ServerResponse call(LicenseController licenseController) {
        return licenseController.sendPushResponse(requestId, status, code);
    }
}
