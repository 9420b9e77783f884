package com.telnolin.android.internal.utils.updating;

/**
 * Exception that indicates that the main file that was retrieved does not contain valid content.
 */
public final class MainFileParserException extends Exception {
	/**
	 * Fixed serial version; changing it breaks reading instances serialized with the old value.
	 */
	private static final long serialVersionUID = 8902817380383412820L;

	/**
	 * Constructs an instance with the specified error message.
	 *
	 * @param message
	 *            the error message.
	 */
	public MainFileParserException(final String message) {
		super(message);
	}

}
