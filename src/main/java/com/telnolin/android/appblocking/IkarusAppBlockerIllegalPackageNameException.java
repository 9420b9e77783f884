package com.telnolin.android.appblocking;

/**
 * Thrown if an invalid package name is passed for unlocking an app.
 */
public final class IkarusAppBlockerIllegalPackageNameException extends RuntimeException {

	private static final long serialVersionUID = -5244416173913352312L;

	/**
	 * Thrown by unlockAppByPassword when the package name is empty.
	 */
	public IkarusAppBlockerIllegalPackageNameException(String message) {
		super(message);
	}
}
