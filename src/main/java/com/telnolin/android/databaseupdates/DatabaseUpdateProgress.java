package com.telnolin.android.databaseupdates;

/**
 * Bytes of the database downloaded so far and in all.
 */
public final class DatabaseUpdateProgress {

    public final long bytesDownloadedSoFar;
    public final long bytesToBeDownloaded;

    public DatabaseUpdateProgress(final long bytesDownloadedSoFar, final long bytesToBeDownloaded) {
        this.bytesDownloadedSoFar = bytesDownloadedSoFar;
        this.bytesToBeDownloaded = bytesToBeDownloaded;
    }

    public long getBytesDownloadedSoFar() {
        return bytesDownloadedSoFar;
    }

    /**
     * The same value as getBytesDownloadedSoFar, under the shorter name some callers use.
     */
    public long getBytesDownloadSoFar() {
        return bytesDownloadedSoFar;
    }

    public long getBytesToBeDownloaded() {
        return bytesToBeDownloaded;
    }
}
