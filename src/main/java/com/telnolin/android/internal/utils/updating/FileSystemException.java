package com.telnolin.android.internal.utils.updating;

/**
 * Exception that indicates that the file system could not be accessed appropriately so the update could not proceed.
 */
public final class FileSystemException extends Exception {
	/**
	 * Fixed serial version so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -1730701986056159504L;
}
