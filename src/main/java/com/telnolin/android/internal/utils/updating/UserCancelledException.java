package com.telnolin.android.internal.utils.updating;

/**
 * Exception that indicates that the user has cancelled the update.
 */
public final class UserCancelledException extends Exception {
	/**
	 * Thrown by downloads when the task is cancelled; doInBackground maps it to a dedicated
	 * result.
	 */
	private static final long serialVersionUID = -6370398439117327825L;
}
