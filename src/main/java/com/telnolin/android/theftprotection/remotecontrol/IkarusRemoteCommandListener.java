package com.telnolin.android.theftprotection.remotecontrol;

/**
 * Told about remote commands that ran and about permissions a command could not use.
 */
public interface IkarusRemoteCommandListener {

	void onRemoteCommandAlarm();

	void onRemoteCommandLocate();

	void onRemoteCommandLock();

	void onRemoteCommandWipe();

	/**
	 * @param permissionName
	 *            e.g. "android.permission.SEND_SMS".
	 */
	void onPermissionNotAvailable(String permissionName);
}
