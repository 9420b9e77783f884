package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.theftprotection.IkarusAlarm;
import com.telnolin.android.theftprotection.IkarusDeviceLocker;

/**
 * See {@link IkarusAlarm}.
 * 
 */
@ClassEncryption
@StringEncryption
public final class IkarusRemoteCommandAlarm extends IkarusRemoteCommand {

	/**
	 * Only the String constructor sets alarmText, and only the int constructor sets a non-zero
	 * alarmType. doExecute picks the startAlarm overload from these two fields.
	 */
	public final String alarmText;
	public final int alarmType;
	public final String failureSmsText;
	public final String successSmsText;

	/**
	 * See {@link IkarusAlarm#startAlarm(Context)}.
	 * 
	 * @param successSmsText
	 *            SMS sent on successfully locking the device. If null is
	 *            provided no SMS is sent.
	 * @param failureSmsText
	 *            SMS sent if device could not be locked. If null is
	 *            provided no SMS is sent.
	 */
	public IkarusRemoteCommandAlarm(String successSmsText, String failureSmsText) {
		this.alarmType = 0;
		this.successSmsText = successSmsText;
		this.failureSmsText = failureSmsText;
		this.alarmText = null;
	}

	/**
	 * See {@link IkarusAlarm#startAlarm(Context, int)}.
	 * 
	 * @param alarmType
	 *            See {@link IkarusAlarm#startAlarm(Context, int)}.
	 * @param successSmsText
	 *            SMS sent on successfully locking the device. If null is
	 *            provided no SMS is sent.
	 * @param failureSmsText
	 *            SMS sent if device could not be locked. If null is
	 *            provided no SMS is sent.
	 */
	public IkarusRemoteCommandAlarm(int alarmType, String successSmsText, String failureSmsText) {
		this.alarmType = alarmType;
		this.successSmsText = successSmsText;
		this.failureSmsText = failureSmsText;
		this.alarmText = null;
	}

	/**
	 * See {@link IkarusAlarm#startAlarm(Context, String)}.
	 * 
	 * @param alarmText
	 *            See {@link IkarusAlarm#startAlarm(Context, String)}.
	 * @param successSmsText
	 *            SMS sent on successfully locking the device. If null is
	 *            provided no SMS is sent.
	 * @param failureSmsText
	 *            SMS sent if device could not be locked. If null is
	 *            provided no SMS is sent.
	 */
	public IkarusRemoteCommandAlarm(String alarmText, String successSmsText, String failureSmsText) {
		this.alarmType = 0;
		this.successSmsText = successSmsText;
		this.failureSmsText = failureSmsText;
		this.alarmText = alarmText;
	}

	@Override
	public void doExecute(Context context) {
		try {
			// The device is locked first. If locking throws, no alarm starts and only the failure
			// SMS is sent.
			IkarusDeviceLocker.lock();

			// With no text and type 0 the default alarm starts. A non-zero type without text
			// starts that type, and any text takes precedence over the type. Passing 0 to the int
			// constructor therefore behaves like the two-argument constructor.
			if (alarmText == null && alarmType == 0)
				IkarusAlarm.startAlarm(context);
			else if (alarmText == null && alarmType != 0)
				IkarusAlarm.startAlarm(context, alarmType);
			else if (alarmText != null)
				IkarusAlarm.startAlarm(context, alarmText);

			if (successSmsText != null)
				IkarusRemoteControl.sendSms(getSender(context), successSmsText);

			// Listeners are notified only on success. The catch path sends the failure SMS without
			// notifying them.
			IkarusRemoteControl.notifyListeners(getClass());
		} catch (Exception e) {
			Log.e("Could not lock device with alarm", e);

			if (failureSmsText != null)
				IkarusRemoteControl.sendSms(getSender(context), failureSmsText);
		}
	}
}
