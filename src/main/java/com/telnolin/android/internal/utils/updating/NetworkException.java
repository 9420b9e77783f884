package com.telnolin.android.internal.utils.updating;

/**
 * Exception that indicates that some HTTP request could not be performed.
 */
public final class NetworkException extends Exception {
	private static final long serialVersionUID = 553362067810846195L;

	/**
	 * Constructs an instance without detail message.
	 */
	public NetworkException() {
		super();
	}

	/**
	 * Constructs an instance with the specified detail message.
	 *
	 * @param detailMessage
	 *            the message that complains about the HTTP request error.
	 */
	public NetworkException(final String detailMessage) {
		// The detail is wrapped in quotes, so a detail of timeout gives the message Exception:
		// "timeout".
		super("Exception: \"" + detailMessage + "\"");
	}

}
