package com.telnolin.android.internal.utils.updating;

import android.content.Context;

import com.telnolin.android.internal.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class to create and delete temporary update files.
 */
public final class TempFileCreator {

	/**
	 * Creates a temporary file at the application's files directory.
	 *
	 * @param context
	 *            the {@link Context} whose files directory the temporary file will be created in.
	 *
	 * @return
	 *         a temporary file or {@code null} if the file could not be created
	 */
	public static File createTempFile(final Context context) {
		try {
			// The UPDATE prefix and .tmp suffix must match the filter in deleteTemporaryFiles, or
			// leftover files are never removed.
			return File.createTempFile("UPDATE", ".tmp", context.getFilesDir());
		} catch (final IOException e) {
			Log.e("Could not create temporary output file", e);

			return null;
		}
	}

	/**
	 * Deletes the temporary files created by {@link #createTempFile}.
	 *
	 * @param context
	 *            the {@link Context} whose files directory contains the temporary files.
	 */
	public static void deleteTemporaryFiles(final Context context) {
		final List<File> files = new ArrayList<File>();
		// listFiles returns null for a missing or unreadable directory; such a directory is
		// skipped rather than causing a failure.
		final File[] filesDirFiles = context.getFilesDir().listFiles();

		// The application's data directory is searched as well
		final File[] dataDirFiles = new File(context.getApplicationInfo().dataDir).listFiles();

		if (filesDirFiles != null) {
			files.addAll(Arrays.asList(filesDirFiles));
		}

		if (dataDirFiles != null) {
			files.addAll(Arrays.asList(dataDirFiles));
		}

		for (final File file : files) {
			final String fileName = file.getName();

			// Only names matching the createTempFile pattern are deleted; a failed delete is
			// logged and the loop goes on.
			if (fileName.startsWith("UPDATE") && fileName.endsWith(".tmp")) {
				if (!file.delete()) {
					Log.e("Could not delete temporary update file " + fileName);
				} else {
					Log.i("Deleted temporary update file " + fileName);
				}
			}
		}
	}

}
