package com.telnolin.android.privacycontrol;

import android.content.Context;

import com.telnolin.android.internal.privacycontrol.WeightsManager;
import com.telnolin.android.internal.utils.Log;

import java.util.Objects;

/**
 * Entry point to the Privacy Control SDK functions.
 * 
 */
public final class IkarusPrivacyControl {

	/**
	 * Lock for this class.
	 */
	public static final Object lock = new Object();

	/**
	 * Context of client application.
	 */
	public static Context context;

	/**
	 * Initializes the SDK. Call this within the
	 * android.app.Application.onCreate() method of your Application subclass so
	 * the SDK is initialized for the whole process.
	 * 
	 * @param context
	 *            Context of Android application
	 * @throws NullPointerException
	 *             if context is null
	 */
	public static void initialize(final Context context) {

		Objects.requireNonNull(context, "context cannot be null");

		// Check and assignment happen under the lock, so concurrent callers initialize
		// WeightsManager only once.
		synchronized (lock) {
			// check if already initialized
			if (IkarusPrivacyControl.context != null) {
				// Later calls keep the first context, even when a different one is passed.
				Log.w("Multiple initialize calls, returning"); //$NON-NLS-1$
				return;
			}

			IkarusPrivacyControl.context = context;

			/* initialize WeightsManager */
			WeightsManager.initialize(context);
		}
	}
}
