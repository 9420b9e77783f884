package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;
import android.location.Location;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.theftprotection.IkarusLocationTracking;

import java.util.Locale;
import java.util.Objects;

/**
 * Uses {@link IkarusLocationTracking} to obtain the current location and then
 * sends an SMS text message with a Google Maps URL.
 * 
 */
@ClassEncryption
@StringEncryption
public final class IkarusRemoteCommandLocate extends IkarusRemoteCommand {

	public static void reportLocation(IkarusRemoteCommandLocate instance,
			String sender,
			Location location) {
		instance.sendLocationSms(sender, location);
	}

	public static void reportLocationFailure(IkarusRemoteCommandLocate instance,
			String sender) {
		instance.sendFailureSms(sender);
	}

	/**
	 * @return a Google Maps domain appropriate for the default locale without
	 *         the "google" prefix (e.g. "com" or "co.jp").
	 */
	public static String getGoogleMapsDomain() {
		// Only the language is used, not the country, so any German locale maps to "at". Languages
		// not listed fall back to "com".
		String language = Locale.getDefault().getLanguage();

		switch (language) {
		case "de":
			return "at";
		case "fr":
			return "fr";
		case "it":
			return "it";
		case "es":
			return "es";
		case "ja":
			return "co.jp";
		default:
			return "com";
		}
	}

	public final String locationSmsFormat;
	public final String failureSmsText;

	/**
	 * @param locationSmsFormat
	 *            Format containing a "%s" placeholder for the Google Maps
	 *            URL. Must not be null.
	 * @param failureSmsText
	 *            SMS sent if location information could not be obtained. Must
	 *            not be null.
	 */
	public IkarusRemoteCommandLocate(String locationSmsFormat, String failureSmsText) {
		Objects.requireNonNull(locationSmsFormat, "answerSmsOk cannot be null");
		Objects.requireNonNull(failureSmsText, "answerSmsFailure cannot be null");

		// Checked here so a format without "%s" fails at construction rather than when a location
		// arrives. For example, "Phone is at %s" becomes "Phone is at " followed by the maps URL.
		if (!locationSmsFormat.contains("%s"))
			throw new IkarusRemoteCommandLocatePlaceholderException(locationSmsFormat);

		this.locationSmsFormat = locationSmsFormat;
		this.failureSmsText = failureSmsText;
	}

	@Override
	public void doExecute(final Context context) {
		// Without location tracking, the failure SMS goes out at once and listeners are not
		// notified.
		if (!IkarusLocationTracking.isAvailable(context)) {
			sendFailureSms(getSender(context));
			return;
		}

		// Results arrive through the callbacks below. Each one reads the sender from stored
		// settings at the time it fires.
		new IkarusLocationTracking(context) {

			@Override
			public void onLocationCannotBeObtained() {
				reportLocationFailure(IkarusRemoteCommandLocate.this, IkarusRemoteCommand.getSender(context));
			}

			@Override
			public void onLocationInformationAvailable(Location location) {
				reportLocation(IkarusRemoteCommandLocate.this, IkarusRemoteCommand.getSender(context), location);

				// Listeners hear about Locate only after a location SMS was sent. Both failure
				// paths only send the failure SMS.
				IkarusRemoteControl.notifyListeners(IkarusRemoteCommandLocate.class);
			}

			@Override
			public void onPermissionNotAvailable(String permissionName) {
				Log.w(permissionName + " permission not available");

				// Listeners get the missing permission's name, and the sender still receives the
				// failure SMS afterwards.
				IkarusRemoteControl.notifyListenersPermissionNotAvailable(permissionName);

				reportLocationFailure(IkarusRemoteCommandLocate.this, IkarusRemoteCommand.getSender(context));
			}

		}.run();
	}

	public final void sendFailureSms(String sender) {
		IkarusRemoteControl.sendSms(sender, failureSmsText);
	}

	public final String formatLocationMessage(Location location) {
		String mapsUrl = IkarusLocationTracking.getGoogleMapsAddress(getGoogleMapsDomain(),
				location);

		return String.format(locationSmsFormat, mapsUrl);
	}

	public final void sendLocationSms(String sender, Location location) {
		Log.i("Sending location information to phone owner");

		String text = formatLocationMessage(location);
		Log.i("SMS text: \"" + text + "\"");

		IkarusRemoteControl.sendSms(sender, text);
	}
}
