/*
 * Turns incoming SMS of the form key, separator, password into remote commands. onReceive checks
 * for a handler and, if required, device administrator rights, then passes each PDU to processSms,
 * which applies the optional filter, requires a stored non-empty password, splits the body and
 * looks the key up in IkarusRemoteControl's command registry. Matching commands are posted to the
 * handler. The static setters and both receiving methods hold one lock, so configuration changes
 * never interleave with the handling of a message.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.password.NoIkarusPasswordAvailableException;
import com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl;
import com.telnolin.android.theftprotection.IkarusDeviceLockerPassword;

import java.util.regex.Pattern;

import unnamed.RemoteControlSettings;

@ClassEncryption
public final class IkarusRemoteControlSmsReceiver extends BroadcastReceiver {

	/**
	 * Set by IkarusRemoteControl.initialize; while null, onReceive drops every SMS.
	 */
	public static Handler handler;
	public static final Object lock = new Object();
	public static IkarusRemoteControlSmsFilter smsFilter = null;
	/**
	 * When false, a body without a separator whose text matches a key runs the command with no
	 * password.
	 */
	public static boolean passwordCheckEnabled = true;
	public static IkarusRemoteControlWrongPasswordHandler wrongPasswordHandler = null;

	/**
	 * Uses the remote control password if one is stored, otherwise compares against the device
	 * locker password.
	 */
	public static boolean checkPassword(Context context, String password) {
		if (IkarusRemoteControlPassword.isPasswordSaved(context))
			return IkarusRemoteControlPassword.equalsSavedPassword(context, password);
		else
			return IkarusDeviceLockerPassword.equalsSavedPassword(context, password);
	}

	public static IkarusRemoteCommand findCommand(String key, boolean caseInsensitiveComparison) {
		IkarusRemoteCommand command = IkarusRemoteControl.commands.find(key,
				caseInsensitiveComparison);

		if (command == null)
			Log.w("Received unknown command or sms does not contain a remote command");

		return command;
	}

	public static String getFirstToken(String[] tokens) {
		// Surrounding whitespace is trimmed, so "LOCK : pw" with separator ":" yields key "LOCK"
		// and password "pw".
		return tokens[0].trim();
	}

	public static String getSecondToken(String[] tokens) {
		return tokens[1].trim();
	}

	public static boolean isPasswordSet(Context context) {
		if (IkarusRemoteControlPassword.isPasswordSaved(context))
			return true;
		else
			return IkarusDeviceLockerPassword.isPasswordSaved(context);
	}

	public static void notifyWrongPassword(Context context, String sender, String key,
			String password) {
		synchronized (lock) {
			if (wrongPasswordHandler != null)
				wrongPasswordHandler.onWrongPassword(context, sender, key, password);
		}
	}

	public static void setPasswordCheckEnabled(boolean enabled) {
		synchronized (lock) {
			passwordCheckEnabled = enabled;
		}
	}

	public static void setSmsFilter(IkarusRemoteControlSmsFilter smsFilter) {
		synchronized (lock) {
			IkarusRemoteControlSmsReceiver.smsFilter = smsFilter;
		}
	}

	public static void setHandler(Handler handler) {
		synchronized (lock) {
			IkarusRemoteControlSmsReceiver.handler = handler;
		}
	}

	public static void setWrongPasswordHandler(IkarusRemoteControlWrongPasswordHandler handler) {
		synchronized (lock) {
			wrongPasswordHandler = handler;
		}
	}

	public final void postCommand(final IkarusRemoteCommand command, final String sender,
			final Context context) {

		// The command runs later on the handler's thread; processSms returns once the runnable is
		// queued, without waiting for it.
		handler.post(new Runnable() {

			@Override
			public void run() {
				command.executeWithSender(context, sender);
			}
		});
	}

	public final void processSms(Context context, SmsMessage sms) {

		String sender = sms.getOriginatingAddress();
		String smsContents = sms.getMessageBody();

		synchronized (lock) {
			// Allow commands to be filtered using callbacks
			boolean messageWasApproved = true;

			if (smsFilter != null)
				messageWasApproved = smsFilter.isSmsApproved(context, sender, smsContents);

			if (!messageWasApproved)
				return;

			try {
				// Commands are only accepted if a non-empty password is set.
				if (!isPasswordSet(context))
					return;

				// If the saved password equals the empty string, the SMS is ignored before it is
				// split.
				if (checkPassword(context, ""))
					return;

				String separator = RemoteControlSettings.MESSAGE_SEPARATOR.get(context);

				// Pattern.quote makes the separator match literally, so characters such as "." or
				// "|" are not regex syntax. split drops trailing empty strings, so "LOCK:" with
				// separator ":" gives one token; three or more tokens match neither branch and
				// nothing happens.
				String[] tokens = smsContents.split(Pattern.quote(separator));

				if (tokens.length == 2) {
					String key = getFirstToken(tokens);

					// Is the SMS a valid remote control command?
					IkarusRemoteCommand command = findCommand(key,
							IkarusRemoteControl.isCaseInsensitiveKeyComparison());

					if (command == null)
						return;

					// Aborting before the password check keeps the message from later receivers of
					// the ordered broadcast even when the password turns out wrong.
					this.abortBroadcast();

					String password = getSecondToken(tokens);

					// On a wrong password no command runs; the wrong-password handler, if set,
					// gets the sender, key and password tried.
					if (checkPassword(context, password))
						postCommand(command, sender, context);
					else
						notifyWrongPassword(context, sender, key, password);
				} else if (!passwordCheckEnabled && tokens.length == 1) {
					// Without password check, a single key executes the command
					IkarusRemoteCommand command = findCommand(getFirstToken(tokens),
							IkarusRemoteControl.isCaseInsensitiveKeyComparison());

					if (command == null)
						return;

					abortBroadcast();

					postCommand(command, sender, context);
				}
			} catch (NoIkarusPasswordAvailableException e) {
				Log.w("No IkarusRemoteControlPassword set."
						+ " Hint: was the password cleared roughly at the same time an SMS arrived?",
						e);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (lock) {
			if (handler == null) {
				Log.e("No handler set."
						+ " Guess: did you call IkarusRemoteControl.initialize in the onCreate"
						+ " method of your Application subclass?");
				return;
			}

			/*
			 * Another precondition of reading command sms is device administrator
			 * rights.
			 */
			if (RemoteControlSettings.DEVICE_ADMINISTRATOR_REQUIRED.get(context) && !IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(context)) {
				// Returning without abortBroadcast leaves the SMS to the other receivers.
				Log.w("Device administrator not set, forwarding SMS to default SMS app");
				return;
			}

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				if (pdusObj != null) {
					// Each PDU is processed as an individual SMS message.
					for (Object aPduObj : pdusObj) {
						SmsMessage message = null;

						try {
							// A PDU that fails to parse is logged and skipped; the remaining PDUs
							// are still processed.
							message = SmsMessage.createFromPdu((byte[]) aPduObj);
						} catch (Exception e) {
							Log.e("Creating or processing SMS", e);
						}

						if (message == null)
							continue;

						processSms(context, message);
					}
				}
			}
		}
	}
}
