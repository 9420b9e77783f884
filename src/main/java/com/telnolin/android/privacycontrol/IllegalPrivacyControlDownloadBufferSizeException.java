package com.telnolin.android.privacycontrol;

/**
 * This exception is thrown from IkarusPrivacyControlUpdater when the buffer
 * size for receiving HTTP answers is zero or negative.
 * 
 */
public final class IllegalPrivacyControlDownloadBufferSizeException extends RuntimeException {

    private static final long serialVersionUID = 3899350604488637877L;

    /**
     * Creates new exception.
     * 
     * @param httpDownloadBufferSize
     *            Buffer size, which caused exception.
     */
    public IllegalPrivacyControlDownloadBufferSizeException(final int httpDownloadBufferSize) {
	// The message names the rejected value, for example "... is 0" or "... is -1".
	super("HTTP download buffer size must be greater than 0, is " + httpDownloadBufferSize); //$NON-NLS-1$
    }
}
