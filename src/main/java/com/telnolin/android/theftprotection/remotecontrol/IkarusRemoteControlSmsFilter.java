package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

/**
 * Decides whether a received SMS is processed as a possible remote command.
 */
public interface IkarusRemoteControlSmsFilter {

	/**
	 * @return false to ignore the SMS.
	 */
	boolean isSmsApproved(Context context, String sender, String contents);
}
