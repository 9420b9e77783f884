package com.telnolin.android.privacycontrol;

/**
 * Status information about PrivacyControl update, which is currently running.
 * 
 */
public final class PrivacyControlUpdateProgress {

	/**
	 * Empty progress, means nothing was done, everything is to be done.
	 */
	public static final PrivacyControlUpdateProgress EMPTY = new PrivacyControlUpdateProgress(0, 0);

	/**
	 * Stored as long. The updater's int counters are widened when passed in.
	 */
	public final long bytesDownloadedSoFar;
	public final long bytesToBeDownloaded;

	/**
	 * Creates a new progress object, which describes the current progress of
	 * the update process.
	 * 
	 * @param bytesDownloadedSoFar
	 *            Number of bytes already download
	 * @param bytesToBeDownloaded
	 *            Number of overall bytes to be downloaded
	 */
	public PrivacyControlUpdateProgress(final long bytesDownloadedSoFar, final long bytesToBeDownloaded) {
		// No range check is made, so downloaded may exceed total. EMPTY has total 0, so callers
		// computing a fraction must handle a zero denominator.
		this.bytesDownloadedSoFar = bytesDownloadedSoFar;
		this.bytesToBeDownloaded = bytesToBeDownloaded;
	}

	/**
	 * The number of bytes, which were downloaded from the definition update
	 * server up to now.
	 * 
	 * @return number of bytes downloaded so far
	 * @deprecated Misspelling. Use getBytesDownloadedSoFar instead
	 */
	@Deprecated
	public long getBytesDownloadSoFar() {
		// Kept as an alias that returns the same value as getBytesDownloadedSoFar.
		return getBytesDownloadedSoFar();
	}

	/**
	 * The number of bytes, which were downloaded from the definition update
	 * server up to now.
	 * 
	 * @return number of bytes downloaded so far
	 */
	public long getBytesDownloadedSoFar() {
		return this.bytesDownloadedSoFar;
	}

	/**
	 * @return the total number of bytes to be downloaded
	 */
	public long getBytesToBeDownloaded() {
		return this.bytesToBeDownloaded;
	}
}
