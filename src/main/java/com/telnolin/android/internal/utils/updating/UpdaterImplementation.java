package com.telnolin.android.internal.utils.updating;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.ProductIdentifierChecker;
import com.telnolin.android.internal.utils.SafeListenerCollection;
import com.telnolin.android.utils.MalformedIkarusProductIdentifierException;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

import java.util.Objects;

/**
 * Abstract base class with necessary functionality to implement updaters as singletons.
 * 
 * @param <Listener>
 *            The listener's type. Must be an interface.
 * 
 * @param <Event>
 *            The event type that identifies the Update operation over time and through callbacks.
 * 
 * @param <Progress>
 *            The type that represents the Update operation's progress.
 * 
 * @param <Result>
 *            The type that represents the Update operation's result.
 * 
 * @param <LocalContentRepresentation>
 *            The type that represents the locally available version of the content to be updated.
 * 
 * @param <Version>
 *            The type that represents the version of the content to be updated (local and remote).
 */
@ClassEncryption
public abstract class UpdaterImplementation<Listener, Event, Progress, Result, LocalContentRepresentation, MainFileParserResult, Version> {

	/**
	 * Static, so every updater instance shares this one monitor for progress and for the start
	 * check.
	 */
	public static final Object lock = new Object();

	public final SafeListenerCollection<Listener> listeners = SafeListenerCollection.newInstance();

	/**
	 * Read in cancel without the lock, hence volatile; cancel copies it to a local so the null
	 * check and the call use the same reference.
	 */
	public volatile UpdateTask<Listener, LocalContentRepresentation, Event, Progress, Result, MainFileParserResult, Version> currentUpdateTask = null;

	/**
	 * Acts as the running flag: start refuses while it is non-null, and onUpdateEnded sets it back
	 * to null.
	 */
	public Progress currentProgress;

	public abstract Event createEvent(final Object clientData);

	public abstract void doOnUpdateStarted(final Listener listener, final Event update);

	public abstract void doOnUpdateProgress(final Listener listener, final Event update);

	public abstract void doOnUpdateCompleted(final Listener listener, final Result result, final Event update);

	public abstract Progress getUpdateProgressJustStarted();

	public abstract void doOnPermissionNotAvailable(final Listener listener, final String androidPermission);

	public abstract Result getPermissionNotAvailableResult();

	public abstract LocalContentRepresentation getDefaultLocalContentRepresentation(final Context context);

	public abstract UpdateTask<Listener, LocalContentRepresentation, Event, Progress, Result, MainFileParserResult, Version> createUpdateTask(
		final Context context, final Handler handlerForCallbacks, final String productId, final Object clientData,
		final LocalContentRepresentation localContentRepresentation);

	/**
	 * Adds the specified listener. May be called from any thread.
	 * 
	 * @param listener
	 *            the listener to add.
	 */
	public final void registerListener(final Listener listener) {
		Objects.requireNonNull(listener, "listener cannot be null");

		listeners.add(listener);
	}

	/**
	 * Removes the specified listener. May be called from any thread.
	 * 
	 * @param listener
	 *            the listener to remove.
	 */
	public final void unregisterListener(final Listener listener) {
		Objects.requireNonNull(listener, "listener cannot be null");

		listeners.remove(listener);
	}

	/**
	 * Cancels the current update, if any.
	 */
	public final void cancel() {
		// A single read into a local so another thread clearing the field cannot cause a null
		// dereference between check and call.
		final UpdateTask<Listener, LocalContentRepresentation, Event, Progress, Result, MainFileParserResult, Version> updateTaskToCancel = currentUpdateTask;

		if (updateTaskToCancel != null) {
			updateTaskToCancel.cancel();
		}
	}

	/*
	 * NOTE: currentProgress is written and read within a synchronized(lock) block to ensure visible changes to
	 * currentProgress across different threads.
	 */

	/**
	 * Intended to be called by {@link UpdateTask#onProgressUpdate}.
	 * 
	 * @param progress
	 * @param update
	 */
	public final void notifyUpdateProgress(final Progress progress, final Event update) {
		synchronized (lock) {
			this.currentProgress = progress;

			listeners.iterate(new SafeListenerCollection.ListenerTask<Listener>() {

				@Override
				public void doRun(final Listener listener) {
					UpdaterImplementation.this.doOnUpdateProgress(listener, update);
				}

			});
		}
	}

	/**
	 * Intended to be called by {@link UpdateTask#onPreExecute}.
	 * 
	 * @param event
	 */
	public final void notifyUpdateStarted(final Event event) {
		listeners.iterate(new SafeListenerCollection.ListenerTask<Listener>() {

			@Override
			public void doRun(final Listener listener) {
				UpdaterImplementation.this.doOnUpdateStarted(listener, event);
			}

		});
	}

	public final void notifyPermissionNotAvailable(final String androidPermisson) {
		listeners.iterate(new SafeListenerCollection.ListenerTask<Listener>() {

			@Override
			public void doRun(final Listener listener) {
				UpdaterImplementation.this.doOnPermissionNotAvailable(listener, androidPermisson);
			}

		});
	}

	/**
	 * Called as soon as the update finishes its work and will not send any more notifications via
	 * {@link #notifyUpdateProgress}. Called from {@link UpdateTask}'s {@code onPostExecute} and {@code onCancelled}
	 * methods.
	 * 
	 * @param update
	 * 
	 * @param result
	 */
	public final void notifyUpdateCompleted(final Result result, final Event update) {
		listeners.iterate(new SafeListenerCollection.ListenerTask<Listener>() {

			@Override
			public void doRun(final Listener listener) {
				UpdaterImplementation.this.doOnUpdateCompleted(listener, result, update);
			}

		});
	}

	/**
	 * Called internally to ensure {@code currentProgress} is reset correctly. Called from {@link UpdateTask}'s
	 * {@code onPostExecute} and {@code onCancelled} methods.
	 */
	public final void onUpdateEnded() {
		synchronized (lock) {
			this.currentProgress = null;
		}

		Log.i("Ended");
	}

	/**
	 * This method returns the most recent progress. May be called from any thread.
	 * 
	 * @return {@code null} if no update is currently underway.
	 */
	public final Progress getCurrentUpdateProgress() {
		synchronized (lock) {
			return this.currentProgress;
		}
	}

	/**
	 * Starts the update process using the default local content representation, an HTTP download buffer size of 1024
	 * and a {@link Handler} for the main looper. See {@link #start} for a description of the parameters.
	 * 
	 * @return {@code true} if the update process was started, {@code false} otherwise
	 * 
	 * @throws IllegalArgumentException
	 * 
	 * @throws NullPointerException
	 * 
	 * @throws ManifestRequirementsNotMetException
	 * 
	 * @throws MalformedIkarusProductIdentifierException
	 */
	public final boolean start(final Context context, final String productId, final Object clientData) {
		// Defaults are a 1024-byte buffer and callbacks on the main thread's looper.
		return start(context, productId, clientData, getDefaultLocalContentRepresentation(context), 1024,
			new Handler(Looper.getMainLooper()));
	}

	/**
	 * This method starts an Update operation. May be called from any thread.
	 * 
	 * @param applicationContext
	 *            the application's {@link Context} context that is used to proceed according to permissions.
	 * @param productId
	 *            a product identifier according to {@link ProductIdentifierChecker}.
	 * @param clientData
	 *            arbitrary data as a hint for listeners.
	 * @param localContentRepresentation
	 *            a token representing the local content to check against.
	 * @param httpDownloadBufferSize
	 *            the size of the buffer that is used for HTTP downloads.
	 * @param handlerForCallbacks
	 *            the {@link Handler} used for the update task.
	 * @return true if the update process was started, false otherwise.
	 * @throws IllegalArgumentException
	 *             if {@code httpDownloadBufferSize} is not positive.
	 * @throws NullPointerException
	 *             if {@code applicationContext}, {@code productId}, {@code localContentRepresentation} or
	 *             {@code handlerForCallbacks} is {@code null}.
	 * @throws ManifestRequirementsNotMetException
	 *             if the application's manifest lacks a required Android permission.
	 * @throws MalformedIkarusProductIdentifierException
	 *             if the product identifier is not valid according to {@link ProductIdentifierChecker}.
	 */
	public final boolean start(final Context applicationContext, final String productId, final Object clientData,
		final LocalContentRepresentation localContentRepresentation, final int httpDownloadBufferSize, final Handler handlerForCallbacks) {
		Objects.requireNonNull(applicationContext, "context cannot be null");
		Objects.requireNonNull(productId, "productId cannot be null");
		Objects.requireNonNull(localContentRepresentation, "localContentRepresentation cannot be null");

		// All argument and permission checks run before any state changes, so a rejected call
		// leaves no update marked as running.
		if (httpDownloadBufferSize <= 0) {
			throw new IllegalArgumentException("httpDownloadBufferSize size cannot be " + httpDownloadBufferSize);
		}

		Objects.requireNonNull(handlerForCallbacks, "handlerForListeners cannot be null");

		if (!IkarusPermissionChecker.hasOwnAppPermission(applicationContext, "android.permission.INTERNET")) {
			throw new ManifestRequirementsNotMetException("android.permission.INTERNET");
		}

		if (!IkarusPermissionChecker.hasOwnAppPermission(applicationContext, "android.permission.READ_PHONE_STATE")) {
			// Before API 23, permissions are fixed at install, so a missing one is a manifest
			// error. From 23 on they can be denied at runtime, so listeners are told and a result
			// is delivered instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				throw new ManifestRequirementsNotMetException("android.permission.READ_PHONE_STATE");
			} else {
				notifyPermissionNotAvailable("android.permission.READ_PHONE_STATE");
				// Completion is reported although no task ran and no started notification came
				// first.
				notifyUpdateCompleted(getPermissionNotAvailableResult(), createEvent(clientData));

				return false;
			}
		}

		if (!ProductIdentifierChecker.isValid(productId)) {
			throw new MalformedIkarusProductIdentifierException(productId);
		}

		final UpdateTask<Listener, LocalContentRepresentation, Event, Progress, Result, MainFileParserResult, Version> updateTaskCreated;

		synchronized (lock) {
			// The check and the set happen under the same lock, so two concurrent calls cannot
			// both start an update.
			if (currentProgress != null) {
				Log.i("Not started because another update is already running");

				return false;
			}

			// Set before the task is created so the slot is already taken while creation runs.
			this.currentProgress = getUpdateProgressJustStarted();

			Log.i("Started");

			try {
				currentUpdateTask = createUpdateTask(applicationContext, handlerForCallbacks, productId, clientData,
					localContentRepresentation);
			} catch (final Exception e) {
				// Frees the slot so a later call can start again.
				Log.e("Could not create task", e);
				currentUpdateTask = null;
				onUpdateEnded();

				return false;
			}

			updateTaskCreated = currentUpdateTask;

			try {
				// The buffer size becomes the sole argument of doInBackground.
				updateTaskCreated.execute(httpDownloadBufferSize);
			} catch (final Exception e) {
				Log.e("Could not execute task", e);

				// Undoes the start: cancels the task, then frees the slot for later calls.
				try {
					this.currentUpdateTask.cancel();
				} catch (final Exception e1) {
					Log.e("Could not cancel task", e1);
				}

				this.currentUpdateTask = null;
				onUpdateEnded();

				return false;
			}

			return true;
		}
	}

}
