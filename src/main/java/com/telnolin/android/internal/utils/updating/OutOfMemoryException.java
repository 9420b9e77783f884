package com.telnolin.android.internal.utils.updating;

/**
 * Exception that indicates that your device is running out of memory.
 */
public final class OutOfMemoryException extends Exception {
	/**
	 * A checked exception, separate from the JVM's OutOfMemoryError, so callers must declare or
	 * handle it.
	 */
	private static final long serialVersionUID = -6219874578286826238L;
}
