package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

import unnamed.RemoteControlSettings;

/**
 * Remote command for IKARUS Remote Control. Applications use one of the provided subclasses
 * like {@link IkarusRemoteCommandLocate}, {@link IkarusRemoteCommandLock} and
 * {@link IkarusRemoteCommandWipe} and add them using
 * {@link IkarusRemoteControl#addCommand(String, IkarusRemoteCommand)}.
 * 
 */
public abstract class IkarusRemoteCommand {

	/**
	 * 
	 * @param context
	 *            Context used to read the stored sender.
	 * @return Returns the sender of the SMS text message from which the command
	 *         is executed.
	 */
	public static String getSender(Context context) {
		// Reads the value stored by the most recent executeWithSender call.
		return RemoteControlSettings.SENDER.get(context);
	}

	/**
	 * Execute command.
	 * @param context Context the command is executed with.
	 */
	public abstract void doExecute(Context context);

	/**
	 * Stores the sender of the command SMS and executes the command.
	 */
	public final void executeWithSender(Context context, String sender) {
		// The sender is stored before doExecute runs, so getSender, called from the command or
		// from its later callbacks, returns this SMS's originator.
		RemoteControlSettings.SENDER.set(context, sender);
		doExecute(context);
	}
}
