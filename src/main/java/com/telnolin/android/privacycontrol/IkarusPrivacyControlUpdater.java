package com.telnolin.android.privacycontrol;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.privacycontrol.JSONConverter;
import com.telnolin.android.internal.privacycontrol.WeightedPermission;
import com.telnolin.android.internal.privacycontrol.WeightsManager;
import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.ProductIdentifierChecker;
import com.telnolin.android.internal.utils.SafeListenerCollection;
import com.telnolin.android.utils.MalformedIkarusProductIdentifierException;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Handles updates of the internal Privacy Control database.
 * 
 */
@ClassEncryption
public final class IkarusPrivacyControlUpdater {

    /**
     * Receives the result of an update availability check.
     */
    public abstract static class AvailabilityCheckResultHandler {

	/**
	 * Called when the update check result is available.
	 * 
	 * @param updateAvailable
	 *            if an update is available, i.e. the update server has newer
	 *            definitions
	 */
	public void notifyResult(final boolean updateAvailable) {
	    // Delegates to the client's implementation. The call runs on whatever thread invokes it.
	    doHandleResult(updateAvailable);
	}

	/**
	 * Implemented by clients to receive the result of the update check.
	 * 
	 * @param updateAvailable
	 *            the result of the update check
	 */
	public abstract void doHandleResult(boolean updateAvailable);

	/**
	 * Called when an error occurred during the update check.
	 */
	public void notifyError() {
	    doHandleError();
	}

	/**
	 * Implemented by clients to be notified about an error during the update
	 * check.
	 */
	public abstract void doHandleError();
    }

    /**
     * Singleton.
     */
    public static final IkarusPrivacyControlUpdater instance = new IkarusPrivacyControlUpdater();

    /**
     * Listeners collection, which is dispatched on the Handler passed to
     * {@link IkarusPrivacyControlUpdater#start(Context, String, Object, int, Handler)}.
     */
    public final SafeListenerCollection<IkarusPrivacyControlUpdaterListener> listeners = SafeListenerCollection
	    .<IkarusPrivacyControlUpdaterListener> newInstance();

    /**
     * Update state shared by all callers. cancelled is set by cancel and reset when a download
     * starts. inProgress and the byte counters are written by the download thread and read by
     * getCurrentUpdateProgress.
     */
    public static volatile boolean cancelled = false;
    public static volatile boolean inProgress = false;
    public static volatile int bytesToBeDownloaded = 0;
    public static volatile int bytesDownloadedSoFar = 0;

    /**
     * Sets the cancelled flag of the update.
     */
    public static void cancel() {
	// The running download reads it before storing new data. It is cleared again when the next
	// download starts.
	cancelled = true;
	Log.i("Privacy Control update cancelled"); //$NON-NLS-1$
    }

    /**
     * Starts check for an available Privacy Control database update on the
     * remote server.
     * <p>
     * The check is asynchronous, so this method can be used safely from the
     * Android main (GUI) thread. The result handler is invoked on a worker
     * thread.
     * <p>
     * The update check is not cancelable. Cancellation of this method is not
     * possible.
     * <p>
     * Note: Make sure client has the android.permission.INTERNET permission
     *
     * @param context
     *            Context of current Android application
     * @param productIdentifier
     *            product identifier for the current Android application
     * @param resultHandler
     *            Handler which receives the result.
     * @throws MalformedIkarusProductIdentifierException
     *             if product identifier is empty
     * @throws ManifestRequirementsNotMetException
     *             if the android.permission.INTERNET permission is missing.
     * @throws NullPointerException
     *             if context, product identifier or result handler is null.
     */
    public static void startAvailabilityCheck(final Context context, final String productIdentifier,
	    final AvailabilityCheckResultHandler resultHandler) {
	// Uses a default buffer size of 1024 bytes.
	startAvailabilityCheck(context, productIdentifier, resultHandler, 1024);
    }

    /**
     * Starts check for an available Privacy Control database update on the
     * remote server. The check is asynchronous, so this method can be used
     * safely from the Android main (GUI) thread. The result handler is invoked
     * on a worker thread.
     * <p>
     * The update check is not cancelable. Cancellation of this method is not
     * possible.
     * <p>
     * Note: Make sure client has the android.permission.INTERNET permission
     *
     * @param context
     *            Context of current Android application
     * @param productIdentifier
     *            product identifier for the current Android application
     * @param resultHandler
     *            Handler which receives the result.
     * @param httpDownloadBufferSize
     *            Size of buffer for HTTP downloads, must be greater than 0.
     * @throws ManifestRequirementsNotMetException
     *             if the android.permission.INTERNET permission is missing.
     * @throws IllegalPrivacyControlDownloadBufferSizeException
     *             if the buffer size is zero or negative.
     * @throws MalformedIkarusProductIdentifierException
     *             if product identifier is empty
     * @throws NullPointerException
     *             if context, product identifier or result handler is null
     */
    public static void startAvailabilityCheck(final Context context, final String productIdentifier,
	    final AvailabilityCheckResultHandler resultHandler, final int httpDownloadBufferSize) {

	Objects.requireNonNull(context, "context cannot be null");
	Objects.requireNonNull(productIdentifier, "productId cannot be null");
	Objects.requireNonNull(resultHandler, "resultHandler cannot be null");

	// Checks run in this order: permission, buffer size, then empty identifier. With several bad
	// arguments, only the first failing check is reported.
	if (!IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.INTERNET)) {
	    throw new ManifestRequirementsNotMetException(Manifest.permission.INTERNET);
	}
	if (httpDownloadBufferSize <= 0) {
	    throw new IllegalPrivacyControlDownloadBufferSizeException(httpDownloadBufferSize);
	}
	// Only the empty string is rejected here. start validates through ProductIdentifierChecker
	// instead.
	if (productIdentifier.length() == 0) {
	    throw new MalformedIkarusProductIdentifierException(productIdentifier);
	}

	// Each call runs on its own new thread with its own connection, so concurrent checks do not
	// share state.
	new Thread(new Runnable() {

	    @Override
	    public void run() {

		HttpsURLConnection connection = null;

		try {
		    final URL url = new URL("https://updates.vendor.example/cgi-bin/androidprivacycontrol.pl");

		    connection = (HttpsURLConnection) url.openConnection();

		    final SSLSocketFactory sslSocketFactory = connection.getSSLSocketFactory();
		    connection.setSSLSocketFactory(new MySSLSocketFactory(sslSocketFactory));

		    // No request body is written, so the POST carries only headers.
		    connection.setDoOutput(true);
		    connection.setDoInput(true);
		    connection.setUseCaches(false);

		    connection.setRequestMethod("POST"); //$NON-NLS-1$

		    // Sends the request and blocks. A network failure surfaces here as an IOException.
		    final int responseCode = connection.getResponseCode();

		    if (responseCode == HttpsURLConnection.HTTP_OK) {
			final StringBuilder sb = new StringBuilder();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(
				connection.getInputStream(), "UTF-8")); //$NON-NLS-1$

			String line = null;
			while ((line = reader.readLine()) != null) {
			    // readLine strips line terminators. Appending "\n" restores them, normalizing CRLF
			    // to LF before parsing.
			    sb.append(line).append("\n"); //$NON-NLS-1$
			}

			final String response = sb.toString();

			reader.close();

			final long timestampNewestUpdate = JSONConverter.extractTimestamp(response);
			// Strictly newer only. A server timestamp equal to the stored one means no update is
			// available.
			final boolean updateAvailable = timestampNewestUpdate > WeightsManager.getLastUpdateTimestamp();

			// The handler runs on this worker thread, not on the main thread.
			resultHandler.notifyResult(updateAvailable);
		    } else {
			resultHandler.notifyError();
		    }
		} catch (final IOException | RuntimeException e) {
		    // Network failures, a malformed URL and an answer that cannot be parsed end up here.
		    Log.e("Error while retrieving app version from udpate server: " + e.getMessage()); //$NON-NLS-1$
		    resultHandler.notifyError();
		} finally {
		    if (connection != null) {
			// Runs on every path, including failures, to release the connection.
			connection.disconnect();
		    }
		}
	    }
	}).start();
    }

    /**
     * Returns current update progress.
     * <p>
     * In contrast to the update listener this method is polling.
     * <p>
     * This call can be safely used from the Android main (GUI) thread without
     * blocking it.
     * 
     * @return null, if no update is in progress currently, otherwise the
     *         current update progress
     */
    public static PrivacyControlUpdateProgress getCurrentUpdateProgress() {
	// Returns null rather than EMPTY to signal that no download is running.
	PrivacyControlUpdateProgress updateProgress = null;

	if (inProgress) {
	    updateProgress = new PrivacyControlUpdateProgress(bytesDownloadedSoFar, bytesToBeDownloaded);
	}

	return updateProgress;
    }

    public static void notifyUpdateStarted(final Handler handlerForListeners, final Object eventSource) {
	dispatchUpdateStarted(handlerForListeners, eventSource);
    }

    public static void notifyUpdateProgress(final Handler handlerForListeners, final Object eventSource) {
	dispatchUpdateProgress(handlerForListeners, eventSource);
    }

    public static void notifyUpdateResult(final Handler handlerForListeners, final Object eventSource,
	    final PrivacyControlUpdateResult result) {
	dispatchUpdateResult(handlerForListeners, eventSource, result);
    }

    public static IkarusPrivacyControlUpdater getInstance() {
	return instance;
    }

    public static SafeListenerCollection<IkarusPrivacyControlUpdaterListener> getListeners(
	    final IkarusPrivacyControlUpdater instance) {
	return instance.listeners;
    }

    public static void dispatchUpdateStarted(final Handler handlerForListeners, final Object eventSource) {
	// post returns at once and listeners run later on the handler's thread. Runnables posted to
	// one handler run in order, so started, progress and result arrive in that order.
	handlerForListeners.post(new Runnable() {
	    @Override
	    public void run() {
		// The listener set is read when the posted task runs. A listener registered between post
		// and delivery still receives the event.
		getListeners(getInstance())
			.iterate(new SafeListenerCollection.ListenerTask<IkarusPrivacyControlUpdaterListener>() {
			    @Override
			    public void doRun(IkarusPrivacyControlUpdaterListener listener) {
				// Every listener receives its own event object carrying the same source.
				listener.onPrivacyControlUpdateStarted(new PrivacyControlUpdateEvent(eventSource));
			    }
			});
	    }
	});
    }

    public static void dispatchUpdateProgress(final Handler handlerForListeners, final Object eventSource) {
	handlerForListeners.post(new Runnable() {
	    @Override
	    public void run() {
		getListeners(getInstance())
			.iterate(new SafeListenerCollection.ListenerTask<IkarusPrivacyControlUpdaterListener>() {
			    @Override
			    public void doRun(IkarusPrivacyControlUpdaterListener listener) {
				listener.onPrivacyControlUpdateProgress(new PrivacyControlUpdateEvent(eventSource));
			    }
			});
	    }
	});
    }

    public static void dispatchUpdateResult(final Handler handlerForListeners, final Object eventSource,
	    final PrivacyControlUpdateResult result) {
	handlerForListeners.post(new PrivacyControlUpdateResultNotifier(result, eventSource));
    }

    /**
     * Adds listener to be notified about PrivacyControl updates.
     * <p>
     * Register a new listener to get update status notifications. Registering
     * listeners is independent from the work queuing, i.e. you do not need to
     * add listeners prior starting a check for available update. Listeners are
     * dispatched on the Handler passed to start, so they should not execute
     * long-running operations. Listeners can be added from all threads,
     * including the Android main (GUI) thread.
     *
     * @param listener
     *            to be added
     * @throws NullPointerException
     *             if listener is null
     */
    public static void registerListener(final IkarusPrivacyControlUpdaterListener listener) {
	Objects.requireNonNull(listener, "listener cannot be null");
	// Independent of any running update. A listener added mid-download receives only events
	// delivered after it joins.
	getInstance().listeners.add(listener);
    }

    /**
     * Removes listener.
     * <p>
     * Removing listeners can be called from all threads, including the Android
     * main (GUI) thread.
     *
     * @param listener
     *            to be removed
     * @throws NullPointerException
     *             if listener is null
     */
    public static void unregisterListener(final IkarusPrivacyControlUpdaterListener listener) {
	Objects.requireNonNull(listener, "listener cannot be null");
	getInstance().listeners.remove(listener);
    }

    /**
     * Starts downloading the current Privacy Control definitions from the
     * update server. The download is asynchronous, so this method can be
     * invoked on the Android main (GUI) thread.
     * <p>
     * Note: Make sure client has the android.permission.INTERNET permission.
     *
     * @param context
     *            Context of current Android application
     * @param applicationIdentifier
     *            product identifier for the current Android application
     * @param eventSource
     *            Object, which will be set as source of the forthcoming
     *            PrivacyControlUpdateEvent
     * @throws ManifestRequirementsNotMetException
     *             if the android.permission.INTERNET permission is missing.
     * @throws MalformedIkarusProductIdentifierException
     *             if product identifier has a wrong format
     * @throws NullPointerException
     *             if context or product identifier is null
     */
    public static void start(final Context context, final String applicationIdentifier, final Object eventSource) {
	// Listeners are delivered on the main thread. The HTTP buffer defaults to 1024 bytes.
	start(context, applicationIdentifier, eventSource, 1024, new Handler(Looper.getMainLooper()));
    }

    /**
     * Starts downloading the current Privacy Control definitions from the
     * update server. The download is asynchronous, so this method can be
     * invoked on the Android main (GUI) thread.
     * <p>
     * Note: Make sure client has the android.permission.INTERNET permission.
     *
     * @param context
     *            Context of current Android application
     * @param applicationIdentifier
     *            product identifier for the current Android application
     * @param eventSource
     *            Object, which will be set as source of the forthcoming
     *            PrivacyControlUpdateEvent
     * @param httpDownloadBufferSize
     *            Size of buffer for HTTP downloads, must be greater than 0.
     * @param handlerForListeners
     *            to commit event notifications.
     * @throws ManifestRequirementsNotMetException
     *             if the android.permission.INTERNET permission is missing.
     * @throws IllegalPrivacyControlDownloadBufferSizeException
     *             if the buffer size is zero or negative.
     * @throws MalformedIkarusProductIdentifierException
     *             if product identifier has a wrong format
     * @throws NullPointerException
     *             if context or product identifier or handler is null
     */
    public static void start(final Context context, final String applicationIdentifier, final Object eventSource,
	    final int httpDownloadBufferSize, final Handler handlerForListeners) {

	Objects.requireNonNull(context, "context cannot be null");
	Objects.requireNonNull(applicationIdentifier, "productId cannot be null");

	// Check order: null context and identifier, buffer size, null handler, INTERNET permission,
	// identifier format. eventSource may be null.
	if (httpDownloadBufferSize <= 0) {
	    throw new IllegalPrivacyControlDownloadBufferSizeException(httpDownloadBufferSize);
	}

	Objects.requireNonNull(handlerForListeners, "handlerForListeners cannot be null");

	if (!IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.INTERNET)) {
	    throw new ManifestRequirementsNotMetException(Manifest.permission.INTERNET);
	}

	if (!ProductIdentifierChecker.isValid(applicationIdentifier)) {
	    throw new MalformedIkarusProductIdentifierException(applicationIdentifier);
	}

	new Thread(new Runnable() {

	    @Override
	    public void run() {

		HttpsURLConnection connection = null;

		try {
		    // The flags are set on the worker thread, not the caller's. getCurrentUpdateProgress
		    // called right after start may still return null.
		    setCancelled(false);
		    setInProgress(true);
		    bytesDownloadedSoFar = 0;

		    // Posted before connecting, so listeners see a started event even when the connection
		    // then fails.
		    notifyUpdateStarted(handlerForListeners, eventSource);

		    final URL url = new URL("https://updates.vendor.example/cgi-bin/androidprivacycontrol.pl");

		    connection = (HttpsURLConnection) url.openConnection();

		    final SSLSocketFactory sslSocketFactory = connection.getSSLSocketFactory();
		    connection.setSSLSocketFactory(new MySSLSocketFactory(sslSocketFactory));

		    connection.setDoOutput(true);
		    connection.setDoInput(true);
		    connection.setUseCaches(false);

		    connection.setRequestMethod("POST"); //$NON-NLS-1$

		    final int responseCode = connection.getResponseCode();
		    final StringBuilder sb = new StringBuilder();

		    if (responseCode == HttpsURLConnection.HTTP_OK) {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(
				connection.getInputStream(), "UTF-8")); //$NON-NLS-1$

			String line = null;
			while ((line = reader.readLine()) != null) {
			    sb.append(line).append("\n"); //$NON-NLS-1$
			}

			final String result = sb.toString();
			reader.close();

			// All values are parsed before the database is touched. A parse exception leaves
			// stored data unchanged and reports DOWNLOAD_ERROR.
			final ArrayList<WeightedPermission> weightedPermissions = JSONConverter
				.convertJSONtoWeightedPermission(result);

			final double threshLow = JSONConverter.extractThreshLow(result);
			final double threshHigh = JSONConverter.extractThreshHigh(result);
			final long updateTimestamp = JSONConverter.extractTimestamp(result);

			if (cancelled) {
			    notifyUpdateResult(handlerForListeners, eventSource, PrivacyControlUpdateResult.CANCELLED);
			    return;
			}

			// The database is replaced only when the server data is strictly newer, and only then
			// is a progress event sent. UPDATED follows in both cases.
			if (WeightsManager.getLastUpdateTimestamp() < updateTimestamp) {
			    WeightsManager.updateDatabase(weightedPermissions, threshLow, threshHigh, updateTimestamp);
			    notifyUpdateProgress(handlerForListeners, eventSource);
			}

			notifyUpdateResult(handlerForListeners, eventSource, PrivacyControlUpdateResult.UPDATED);

		    } else {
			// Any non-200 response code is reported as CANCELLED.
			notifyUpdateResult(handlerForListeners, eventSource, PrivacyControlUpdateResult.CANCELLED);
		    }
		} catch (final Exception e) {
		    Log.e("Error while retrieving app version from udpate server: " + e.getMessage()); //$NON-NLS-1$
		    notifyUpdateResult(handlerForListeners, eventSource, PrivacyControlUpdateResult.DOWNLOAD_ERROR);
		} finally {
		    if (connection != null) {
			connection.disconnect();
		    }
		    // Cleared on every path. The result is posted asynchronously, so a listener may
		    // already read inProgress as false.
		    setInProgress(false);
		}
	    }
	}).start();
    }

    /**
     * Returns the value just assigned.
     */
    public static boolean setCancelled(boolean cancelled) {
	return IkarusPrivacyControlUpdater.cancelled = cancelled;
    }

    public static boolean setInProgress(boolean inProgress) {
	return IkarusPrivacyControlUpdater.inProgress = inProgress;
    }

    public static int setBytesDownloadedSoFar(int bytesDownloadedSoFar) {
	return IkarusPrivacyControlUpdater.bytesDownloadedSoFar = bytesDownloadedSoFar;
    }
}
