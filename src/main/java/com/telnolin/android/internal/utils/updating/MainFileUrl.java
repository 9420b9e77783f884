package com.telnolin.android.internal.utils.updating;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.utils.AndroidIdSetter;
import com.telnolin.android.internal.utils.DeviceIdSetter;
import com.telnolin.android.internal.utils.Imei;
import com.telnolin.android.internal.utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility class for updaters that constructs URLs for the main file. The values of the URL parameters A and B are
 * URL-safe encodings of the identifiers held by {@link DeviceIdSetter} and {@link AndroidIdSetter}.
 */
@ClassEncryption
public final class MainFileUrl {
	/**
	 * Convenience class to retrieve an URL parameter's value from a certain {@link Context} regardless of the parameter
	 * name.
	 */
	public static abstract class UrlParameterRetriever {

		/**
		 * Retrieves the URL parameter's value from a specific {@link Context}.
		 *
		 * @param context
		 *            the {@link Context} to retrieve the URL parameter's value from.
		 *
		 * @return
		 *         the value of the URL parameter.
		 */
		public abstract String doRetrieveUrlParameter(final Context context);

		/**
		 * Static entry point used by get; it always goes through retrieve, so every value passes
		 * verifyUrlParameter.
		 */
		public static String retrieveFrom(final UrlParameterRetriever urlParameterRetriever, final Context context) {
			return urlParameterRetriever.retrieve(context);
		}

		/**
		 * Internally called to retrieve the URL parameter's value from a specific {@link Context}. Calls the
		 * subclass-specific implementation to retrieve the URL parameter's value from the give {@link Context}.
		 *
		 * @param context
		 *            the {@link Context} to retrieve the URL parameter's value from.
		 *
		 * @return
		 *         the value of the respective URL parameter.
		 */
		public final String retrieve(final Context context) {
			// The value is appended to the URL unencoded, so retrievers must return URL-safe text.
			final String result = doRetrieveUrlParameter(context);
			verifyUrlParameter(result);

			return result;
		}

	}

	/**
	 * Sorted by name, so parameters appear in the URL in lexical order; adding an existing name
	 * replaces its retriever.
	 */
	public static final Map<String, UrlParameterRetriever> retrievers = new TreeMap<String, UrlParameterRetriever>();

	/**
	 * Both flags are only written inside synchronized static methods, so they are guarded by the
	 * class lock.
	 */
	public static boolean initialized = false;
	public static boolean identifiersSet = false;

	/**
	 * Returns the URL parameter A value for updates.
	 *
	 * @param context
	 *            the {@link Context} to retrieve the parameter from.
	 *
	 * @return
	 *         the URL parameter A value for updates.
	 */
	public static String fetchParameterA(final Context context) {
		// Runs before the parameter call so device identifiers are set first; without
		// READ_PHONE_STATE it does nothing and is tried again on the next call.
		ensureDeviceIdentifiers(context);
		String parameterA = getUpdateUrlParameterAImpl();

		// A null identifier becomes an empty string, so the URL gets A= rather than A=null.
		if (parameterA == null) {
			Log.w("Returning empty update parameter A");
			parameterA = "";
		}

		return parameterA;
	}

	/**
	 * Returns the URL parameter B value for updates.
	 *
	 * @return
	 *         the URL parameter B value for updates.
	 */
	public static String fetchParameterB() {
		String parameterB = getUpdateUrlParameterBImpl();

		if (parameterB == null) {
			Log.w("Returning empty update parameter B");
			parameterB = "";
		}

		return parameterB;
	}

	public static String getUpdateUrlParameterAImpl() {
		return encodeIdentifier(DeviceIdSetter.get());
	}

	public static String getUpdateUrlParameterBImpl() {
		return encodeIdentifier(AndroidIdSetter.get());
	}

	public static String encodeIdentifier(final String identifier) {
		return identifier == null ? null
			: Base64.encodeToString(identifier.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/**
	 * Returns the URL parameter A value for updates.
	 *
	 * @param context
	 *            the {@link Context} to retrieve the parameter from.
	 *
	 * @return the URL parameter A value for updates.
	 */
	public static String getParameterA(final Context context) {
		return fetchParameterA(context);
	}

	/**
	 * Returns the URL parameter B value for updates.
	 *
	 * @return the URL parameter B value for updates.
	 */
	public static String getParameterB() {
		return fetchParameterB();
	}

	/**
	 * Adds an URL parameter to the URL returned by {@link #get} that is retrieved from the specified
	 * {@link MainFileUrl.UrlParameterRetriever}.
	 *
	 * @param parameterName
	 *            the parameter's name. While there're currently no restrictions on what to use as a parameter name, it
	 *            should only contain alphanumeric characters to prevent that invalid URLs are constructed.
	 *
	 * @param parameterRetriever
	 *            the {@link MainFileUrl.UrlParameterRetriever} to retrieve the URL parameter's value from.
	 */
	public static synchronized void addUrlParameter(final String parameterName, final UrlParameterRetriever parameterRetriever) {
		retrievers.put(parameterName, parameterRetriever);
	}

	/**
	 * Verifies the specified URL parameter value. Currently does nothing.
	 *
	 * @param urlParameterValue
	 *            the URL parameter value to verify. This must already be URL-compatible.
	 */
	public static void verifyUrlParameter(final String urlParameterValue) {
		checkProductId(urlParameterValue);
	}

	public static void checkProductId(final String productId) {
		// NO-OP so far
	}

	/**
	 * Called internally to register the default parameters that are supported by default.
	 */
	public static synchronized void registerDefaultParameters() {
		// Registration happens once. A retriever added under A or B before the first get is
		// overwritten then; one added afterwards replaces the default.
		if (!initialized) {
			retrievers.put("A", new UrlParameterRetriever() {

				@Override
				public String doRetrieveUrlParameter(final Context context) {
					return getParameterA(context);
				}

			});
			retrievers.put("B", new UrlParameterRetriever() {

				@Override
				public String doRetrieveUrlParameter(final Context ignored) {
					return getParameterB();
				}

			});
		}

		initialized = true;
	}

	/**
	 * Returns an URL string suitable for the parameterized PERL-parts of the update URLs. Automatically includes URL
	 * parameters A and B as well as all parameters that were added using {@link #addUrlParameter}.
	 *
	 * @param context
	 *            the {@link Context} to retrieve parameters from.
	 *
	 * @param productId
	 *            the product ID, must be already checked for validity.
	 *
	 * @return
	 *         an URL suitable for the parameterized PERL-parts of the update URLs.
	 */
	public static synchronized String get(final Context context, final String productId) {
		// Called first so A and B are present even if no caller registered them.
		registerDefaultParameters();
		checkProductId(productId);
		final StringBuilder builder = new StringBuilder();
		boolean isFirstParameter = true;

		builder.append(String.format("https://updates.example/cgi-bin/%s.pl?", productId));

		for (final Map.Entry<String, UrlParameterRetriever> entry : retrievers.entrySet()) {
			// The separator goes before every entry except the first, giving for example A=x&B=y.
			builder.append(isFirstParameter ? "" : "&");
			builder.append(entry.getKey());
			builder.append("=");
			// Retrievers run on every get; no value is cached here.
			builder.append(UrlParameterRetriever.retrieveFrom(entry.getValue(), context));
			isFirstParameter = false;
		}

		return builder.toString();
	}

	/**
	 * Sets the device IMEI and Android ID if not already set.
	 *
	 * @param context
	 *            the {@link Context} to use.
	 */
	public static synchronized void ensureDeviceIdentifiers(final Context context) {
		// Identifiers are set only once, and only after READ_PHONE_STATE is granted; until then
		// each call checks again.
		if (!identifiersSet && (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)) {
			DeviceIdSetter.set(Imei.get(context));
			AndroidIdSetter.set(android.provider.Settings.Secure.getString(context.getContentResolver(), "android_id"));

			identifiersSet = true;
		}
	}

}
