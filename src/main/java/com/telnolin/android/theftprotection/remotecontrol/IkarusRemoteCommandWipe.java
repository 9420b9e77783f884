package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.theftprotection.IkarusDeviceWiper;

/**
 * Wipes the device with {@link IkarusDeviceWiper} (scope EVERYTHING) and answers the sender.
 */
public final class IkarusRemoteCommandWipe extends IkarusRemoteCommand {

	public final String successSmsText;
	public final String failureSmsText;

	/**
	 * @param successSmsText
	 *            SMS sent on successfully wiping the device. If null is
	 *            provided no SMS is sent.
	 * @param failureSmsText
	 *            SMS sent if the device could not be wiped (e.g. the app is
	 *            not device administrator). If null is provided no SMS is sent.
	 */
	public IkarusRemoteCommandWipe(String successSmsText, String failureSmsText) {
		this.successSmsText = successSmsText;
		this.failureSmsText = failureSmsText;
	}

	@Override
	public void doExecute(Context context) {
		try {
			IkarusDeviceWiper.wipeDevice(context, IkarusDeviceWiper.Scope.EVERYTHING);

			if (successSmsText != null)
				IkarusRemoteControl.sendSms(getSender(context), successSmsText);

			IkarusRemoteControl.notifyListeners(getClass());
		} catch (Exception e) {
			Log.e("Could not wipe device", e);

			if (failureSmsText != null)
				IkarusRemoteControl.sendSms(getSender(context), failureSmsText);
		}
	}
}
