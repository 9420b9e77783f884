/*
 * Reacts to screen-off broadcasts using the stored block-after-screen-off setting. When the
 * setting is on and the power manager confirms the display is no longer interactive, the blocker's
 * block list is refreshed. When it is off, the single remembered unlocked package is cleared.
 */
package com.telnolin.android.appblocking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.telnolin.android.internal.utils.Log;

public class DeviceLockBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.i("onReceive " + action);
		Boolean blockAppsAfterScreenOff = IkarusAppBlocker.blockAfterScreenOffKey.get(context);


		if(blockAppsAfterScreenOff && action.equals(Intent.ACTION_SCREEN_OFF)) {
			//checking that the screen is turned off
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			boolean screenOn = false;

			// isInteractive is used from API 20; older releases fall back to isScreenOn.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				screenOn = powerManager.isInteractive();
			} else {
				screenOn = powerManager.isScreenOn();
			}
			if(!screenOn) {
				IkarusAppBlocker.refreshBlockList();
			}
		}else if(!blockAppsAfterScreenOff && action.equals(Intent.ACTION_SCREEN_OFF)) {

			IkarusAppBlocker.unlockedAppKey.set(context, "");
		}
	}


}
