package com.telnolin.android.internal.utils.updating;

import android.content.Context;
import android.os.Handler;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.utils.IkarusAsyncTask;
import com.telnolin.android.internal.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import unnamed.HttpDownloadRequest;

/**
 * Abstract base class for asynchronous update tasks that retrieve data from a main file.
 *
 * @param <LocalContentRepresentation>
 *            see {@link UpdaterImplementation}
 *
 * @param <Event>
 *            see {@link UpdaterImplementation}
 */
@ClassEncryption
public abstract class UpdateTask<Listener, LocalContentRepresentation, Event, Progress, Result, MainFileParserResult, Version>
	extends IkarusAsyncTask<Integer, Progress, Result> {

	/**
	 * Lookups use the comparator, so URLs that differ only in query or fragment share one cached
	 * main file. Synchronized, as tasks running at once share it.
	 */
	public final static Map<String, String> mainFileCache = Collections.synchronizedMap(new TreeMap<String, String>(new UrlNormalizingComparator()));

	/**
	 * Off by default; change it through enableMainFileCaching so the cache is cleared on every
	 * change.
	 */
	public static boolean mainFileCachingEnabled;

	/**
	 * Compares URLs by their scheme, authority and path. The query and fragment, if any, are ignored.
	 */
	public static final class UrlNormalizingComparator implements Comparator<String> {

		public static String normalizeUrl(final String url) {
			final URI uri = URI.create(url);
			// With scheme s, host h, path /p.pl and query A=1, this yields s//h/p.pl. The string
			// is only compared. URI.create throws IllegalArgumentException for a malformed URL,
			// and the cache lookup passes that on.
			final String schemeAuthorityPath = uri.getScheme() + "//" + uri.getAuthority() + uri.getPath();

			return schemeAuthorityPath;
		}

		@Override
		public int compare(final String url1, final String url2) {
			return normalizeUrl(url1).compareTo(normalizeUrl(url2));
		}

	}

	public final UpdaterImplementation<Listener, Event, Progress, Result, LocalContentRepresentation, MainFileParserResult, Version> updaterImplementation;
	public final Context context;
	public final String productId;
	public final Object clientData;
	public int httpDownloadBufferSize;

	/**
	 * Constructs an instance that will be {@linkplain IkarusAsyncTask#execute executed} using the specified
	 * {@link UpdaterImplementation} and {@link Handler}.
	 *
	 * @param updaterImplementation
	 *            the {@link UpdaterImplementation} to use.
	 *
	 * @param context
	 *            the {@link Context} to use.
	 *
	 * @param handlerForExecution
	 *            the {@link Handler} to use.
	 *
	 * @param productId
	 *            the product ID, must be already checked for validity.
	 *
	 * @param clientData
	 *            the client data.
	 */
	public UpdateTask(final UpdaterImplementation<Listener, Event, Progress, Result, LocalContentRepresentation, MainFileParserResult, Version> updaterImplementation,
		final Context context, final Handler handlerForExecution, final String productId, final Object clientData) {
		super(handlerForExecution);

		this.updaterImplementation = updaterImplementation;
		this.context = context;
		this.productId = productId;
		this.clientData = clientData;
	}

	@Override
	public final void onPreExecute() {
		updaterImplementation.notifyUpdateStarted(createEvent());
	}

	@Override
	public final void onProgressUpdate(final Progress... progress) {
		// Only the first value is forwarded; this class always publishes a single progress object.
		updaterImplementation.notifyUpdateProgress(progress[0], createEvent());
	}

	@Override
	public final void onPostExecute(final Result result) {
		// Temporary files are removed on both completion and cancellation. currentProgress is
		// cleared before listeners are notified, so a listener may start a new update from the
		// completion callback without being rejected as already running.
		TempFileCreator.deleteTemporaryFiles(context);
		updaterImplementation.onUpdateEnded();
		updaterImplementation.notifyUpdateCompleted(result, createEvent());
	}

	@Override
	public final void onCancelled(final Result result) {
		TempFileCreator.deleteTemporaryFiles(context);
		updaterImplementation.onUpdateEnded();
		updaterImplementation.notifyUpdateCompleted(result, createEvent());
	}

	/**
	 * Performs the update. Updates are siphoned through this method.
	 *
	 * @param mainFileParserResult
	 *            the result of the main file parser.
	 *
	 * @return
	 *         the result of the update operation. This value becomes accessible in {@link #onPostExecute}.
	 *
	 * @throws UserCancelledException
	 * @throws FileSystemException
	 * @throws NetworkException
	 * @throws OutOfMemoryException
	 *
	 * @see {@link #onPostExecute}
	 */
	public abstract Result proceedAccordingToMainFile(final MainFileParserResult mainFileParserResult)
		throws UserCancelledException, FileSystemException, NetworkException, OutOfMemoryException;

	public abstract Result getResultUserCancelledException();

	public abstract Result getResultNetworkException();

	public abstract Result getResultFileSystemException();

	public abstract Result getResultOutOfMemoryException();

	public abstract Result getResultMainFileParserException();

	public abstract Result getResultUnknownException();

	/**
	 * Creates an event object appropriate for the update represented by this {@link UpdateTask}. Called by
	 * {@link #onPreExecute}, {@link #onPostExecute}, {@link #onCancelled} and {@link #onProgressUpdate}.
	 *
	 * @return
	 *         an event object for the update represented by this {@link UpdateTask}.
	 */
	public abstract Event createEvent();

	@Override
	public final Result doInBackground(final Integer... httpDownloadBufferSize) {
		try {
			// The buffer size arrives as the only execute argument from
			// UpdaterImplementation.start.
			this.httpDownloadBufferSize = httpDownloadBufferSize[0];

			// Every failure becomes a result value, so onPostExecute always runs with a result.
			// The last catch also covers runtime exceptions.
			return proceedAccordingToMainFile(getMainFileParserResult());
		} catch (final UserCancelledException ignored) {
			return getResultUserCancelledException();
		} catch (final NetworkException e) {
			return getResultNetworkException();
		} catch (final FileSystemException e) {
			return getResultFileSystemException();
		} catch (final MainFileParserException e) {
			return getResultMainFileParserException();
		} catch (final OutOfMemoryException e) {
			return getResultOutOfMemoryException();
		} catch (final Exception e) {
			Log.e("Unknown exception", e);

			return getResultUnknownException();
		}
	}

	/**
	 * Publishes every n-th block so roughly 100000 updates at most are sent. Below 100000 it
	 * publishes every block; 250000 gives ceil(2.5) = every 3rd block.
	 */
	public static int getPublishProgressInterval(final int maximum) {
		final int softLimit = 100000;

		return (maximum < softLimit) ? 1 : (int) Math.ceil(maximum / (double) softLimit);
	}

	public abstract Progress createProgress(final int current, final int total);

	public final int getHttpDownloadBufferSize() {
		return httpDownloadBufferSize;
	}

	public final Context getContext() {
		return context;
	}

	public final Object getClientData() {
		return clientData;
	}

	public abstract MainFileParser<MainFileParserResult> createMainFileParser(final String mainFileContent)
		throws MainFileParserException;

	/**
	 * Retrieves the main file, from the cache if caching is enabled and the file was already downloaded, and parses it.
	 *
	 * @return the result of the main file parser.
	 * @throws NetworkException
	 * @throws FileSystemException
	 * @throws MainFileParserException
	 * @throws OutOfMemoryException
	 */
	public final synchronized MainFileParserResult getMainFileParserResult() throws NetworkException, FileSystemException, MainFileParserException,
	OutOfMemoryException {
		final String mainFileContent;
		// The URL, including its parameter lookups, is built on every call, even when the
		// cached copy is used.
		final String mainFileUrl = MainFileUrl.get(getContext(), getProductId());

		if (!mainFileCachingEnabled) {
			mainFileContent = loadMainFileContent(mainFileUrl);
		} else {
			final String previouslyDownloadedMainFile = getCachedMainFile(mainFileUrl);

			if (previouslyDownloadedMainFile != null) {
				mainFileContent = previouslyDownloadedMainFile;
			} else {
				mainFileContent = loadMainFileContent(mainFileUrl);
			}
		}

		// The content is parsed on every call, even when it came from the cache.
		return createMainFileParser(mainFileContent).getResult();
	}

	/**
	 * Downloads the content to a temporary file and notifies asynchronous listeners about the progress. Intended to be
	 * called from within {@link #doInBackground}.
	 * 
	 * @param uri
	 *            the URL of the content to download.
	 * @return the downloaded file.
	 * @throws OutOfMemoryException
	 * @throws UserCancelledException
	 */
	public final File downloadContentToFile(final String uri) throws FileSystemException, NetworkException, UserCancelledException,
	OutOfMemoryException {
		HttpDownloadRequest httpRequest = null;

		try {
			httpRequest = new HttpDownloadRequest(getContext(), uri, getHttpDownloadBufferSize());
			int total = httpRequest.getContentLength();
			int totalRead = 0;
			int readBlocks = 0;

			// For an unknown or non-positive length, a 3 MiB estimate is used. At a publish point
			// where reading has passed it, it is doubled, for example from 3 MiB to 6 MiB.
			if (total <= 0) {
				// Ignore progress
				Log.e("HTTP download size too small. Ignoring progress. Size: " + total);
				total = 3 * 1024 * 1024;
			}

			// Cancellation is checked between chunks, so a cancel takes effect after the chunk
			// being read.
			while (httpRequest.hasMoreData() && !isCancelled()) {
				++readBlocks;
				httpRequest.readNextChunk();
				totalRead += httpRequest.getLastChunkSize();

				if (readBlocks % getPublishProgressInterval(total) == 0) {
					if (totalRead > total) {
						total *= 2;
					}

					publishProgress(createProgress(totalRead, total));
				}
			}

			// Throws instead of returning a partial file; doInBackground maps this to the
			// cancelled result.
			if (isCancelled()) {
				Log.i("User cancelled");

				throw new UserCancelledException();
			}

			// The final count is published regardless of the interval, so listeners see the last
			// value.
			publishProgress(createProgress(totalRead, total));

			return httpRequest.getFile();
		} finally {
			// The request is closed on every path, including exceptions and cancellation.
			if (httpRequest != null) {
				httpRequest.close();
			}
		}
	}

	public static String getCachedMainFile(final String webUrl) {
		return mainFileCache.get(webUrl);
	}

	/**
	 * Enables or disables main file caching. Changing the setting also clears the current cache. Main file caching is
	 * disabled by default. Caching the main file cuts down the number of HTTP requests, so you might want to enable it
	 * if you intend to run multiple tasks.
	 *
	 * @param enable
	 *            {@code true} to enable main file caching, {@code false} otherwise.
	 */
	public static synchronized void enableMainFileCaching(final boolean enable) {
		// Any change clears the cache, so re-enabling starts with an empty cache.
		if (mainFileCachingEnabled != enable) {
			mainFileCache.clear();
		}

		mainFileCachingEnabled = enable;
	}

	public final synchronized String loadMainFileContent(final String mainFileUrl) throws FileSystemException, NetworkException, OutOfMemoryException {
		final String mainFileContent = readFileContents(downloadMainFileFromUrl(mainFileUrl));

		// Stored under the full URL but matched by normalized URL, so a later task with other
		// parameter values reuses this entry.
		if (mainFileCachingEnabled) {
			mainFileCache.put(mainFileUrl, mainFileContent);
		}

		return mainFileContent;
	}

	/**
	 * Downloads the main file for the specified product ID.
	 *
	 * @param context
	 *            the {@link Context} to use for internal HTTP request.
	 * @param httpDownloadBufferSize
	 *            the internal HTTP buffer size.
	 * @param productId
	 *            the product ID used for building the URL.
	 * @return the downloaded main file.
	 * @throws NetworkException
	 */
	@Deprecated
	public static File downloadMainFile(final Context context, final int httpDownloadBufferSize, final String productId)
		throws NetworkException, FileSystemException, OutOfMemoryException {
		HttpDownloadRequest httpRequest = null;

		try {
			httpRequest = new HttpDownloadRequest(context, MainFileUrl.get(context, productId), httpDownloadBufferSize);

			while (httpRequest.hasMoreData()) {
				httpRequest.readNextChunk();
			}

			return httpRequest.getFile();
		} finally {
			if (httpRequest != null) {
				httpRequest.close();
			}
		}
	}

	public final File downloadMainFileFromUrl(final String mainFileUrl) throws NetworkException, FileSystemException, OutOfMemoryException {
		Log.i("Downloading main file");
		HttpDownloadRequest httpRequest = null;

		try {
			httpRequest = new HttpDownloadRequest(context, mainFileUrl, this.httpDownloadBufferSize);

			while (httpRequest.hasMoreData()) {
				httpRequest.readNextChunk();
			}

			return httpRequest.getFile();
		} finally {
			if (httpRequest != null) {
				httpRequest.close();
			}
		}
	}

	public static String readFileContents(final File file) throws FileSystemException {
		try {
			final BufferedReader reader = new BufferedReader(new FileReader(file));
			final StringBuilder builder = new StringBuilder();
			String line;

			// readLine strips line endings and each line gets \n back. CRLF input comes out as LF,
			// and a missing final newline is added.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append("\n");
			}

			reader.close();

			return builder.toString();
		} catch (final IOException e) {
			Log.e("Could not open downloaded main file", e);

			throw new FileSystemException();
		}
	}

	public final String getProductId() {
		return productId;
	}

}
