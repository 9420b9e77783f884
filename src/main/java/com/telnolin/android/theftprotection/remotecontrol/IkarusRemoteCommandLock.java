package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.theftprotection.IkarusDeviceLocker;

/**
 * Locks the device with {@link IkarusDeviceLocker#lock()} and answers the sender.
 */
public final class IkarusRemoteCommandLock extends IkarusRemoteCommand {

	public final String successSmsText;
	public final String failureSmsText;

	/**
	 * @param successSmsText
	 *            SMS sent on successfully locking the device. If null is
	 *            provided no SMS is sent.
	 * @param failureSmsText
	 *            SMS sent if the device could not be locked (e.g. the app is
	 *            not device administrator). If null is provided no SMS is sent.
	 */
	public IkarusRemoteCommandLock(String successSmsText, String failureSmsText) {
		this.successSmsText = successSmsText;
		this.failureSmsText = failureSmsText;
	}

	@Override
	public void doExecute(Context context) {
		try {
			IkarusDeviceLocker.lock();

			if (successSmsText != null)
				IkarusRemoteControl.sendSms(getSender(context), successSmsText);

			IkarusRemoteControl.notifyListeners(getClass());
		} catch (Exception e) {
			Log.e("Could not lock device", e);

			if (failureSmsText != null)
				IkarusRemoteControl.sendSms(getSender(context), failureSmsText);
		}
	}
}
