package com.telnolin.android.theftprotection.remotecontrol;

/**
 * Thrown by methods of {@link IkarusRemoteControl} if they were called without
 * {@link IkarusRemoteControl#initialize(android.content.Context)} or
 * {@link IkarusRemoteControl#initialize(android.content.Context, android.os.Handler)}
 * being called.
 * 
 */
public final class IkarusRemoteControlNotInitializedException extends RuntimeException {
	private static final long serialVersionUID = -3663135632147165851L;

	/**
	 * Unchecked, so the many IkarusRemoteControl methods that call checkInitialized need no throws
	 * clause.
	 */
	public IkarusRemoteControlNotInitializedException() {
		super("IKARUS Remote Control not initialized");
	}
}
