package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

/**
 * Called when an SMS holds a known command key with a wrong password.
 */
public interface IkarusRemoteControlWrongPasswordHandler {

	void onWrongPassword(Context context, String sender, String key, String password);
}
