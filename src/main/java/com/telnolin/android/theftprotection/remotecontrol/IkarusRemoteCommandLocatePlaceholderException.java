/*
 * Rejects a location SMS format without "%s"; the message embeds the offending format, so "Here"
 * yields "Here does not contain any %s placeholder".
 */
package com.telnolin.android.theftprotection.remotecontrol;

/**
 * Thrown by {@link IkarusRemoteCommandLocate#IkarusRemoteCommandLocate(String, String)}.
 *
 */
public final class IkarusRemoteCommandLocatePlaceholderException extends IllegalArgumentException {
	private static final long serialVersionUID = -3731989396689321542L;

	public IkarusRemoteCommandLocatePlaceholderException(String locationSmsFormat) {
		super(locationSmsFormat + " does not contain any %s placeholder");
	}
}
