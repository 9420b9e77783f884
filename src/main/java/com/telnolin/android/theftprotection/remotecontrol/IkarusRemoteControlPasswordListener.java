package com.telnolin.android.theftprotection.remotecontrol;

/**
 * Told when the remote control password is saved or removed.
 */
public interface IkarusRemoteControlPasswordListener {

	void onRemoteControlPasswordSaved();

	void onRemoteControlPasswordRemoved();
}
