/*
 * Server reply to a license status check as Gson reads it: a status code matched against the
 * LICENSE_ constants, an expiration date, custom license text and two display options. Every field
 * except the status code and server time arrives as a raw String, so callers must parse the date
 * and interpret the ShowButton and ShowDate values themselves. serverTime has no SerializedName,
 * so Gson looks it up under its Java field name.
 */
package com.melnozo.mymobilesecurity.model;

import com.google.gson.annotations.SerializedName;

/**
 * Class representing the JSON payload received from the server for the license
 * task
 */
public class LicenseStatusResponse {

	/**
	 * Codes are sparse; when StatusCode is missing from the JSON, statusCode stays 0 and so reads
	 * as LICENSE_VALID_SERIAL.
	 */
	public static final int LICENSE_VALID_SERIAL = 0;
	public static final int LICENSE_EXPIRED_SERIAL = 1;
	public static final int LICENSE_SUSPENDED_SERIAL = 2;
	public static final int LICENSE_INVALID_SERIAL = 5;
	public static final int LICENSE_FREE_SERIAL = 10;
	public static final int LICENSE_SERVER_ERROR = 200;
	public static final int LICENSE_INVALID_VERSION = 100;
	public static final int LICENSE_STATUS_NO_INTERNET = 500;

	@SerializedName("StatusCode")
	private int statusCode;

	@SerializedName("ExpirationDate")
	private String expirationDate;

	@SerializedName("CustomLicenseText")
	private String customLicenseText;

	/**
	 * Kept as a String rather than a boolean, so values such as "true" or "1" are not converted
	 * here; interpreting them is left to whoever reads the getter.
	 */
	@SerializedName("ShowButton")
	private String showButton;

	@SerializedName("ShowDate")
	private String showDate;

	private long serverTime;

	public String getCustomLicenseText() {
		return customLicenseText;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public long getServerTime() {
		return serverTime;
	}

	public String getShowButton() {
		return showButton;
	}

	public String getShowDate() {
		return showDate;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setCustomLicenseText(final String customLicenseText) {
		this.customLicenseText = customLicenseText;
	}

	public void setExpirationDate(final String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setServerTime(final long serverTime) {
		this.serverTime = serverTime;
	}

	public void setShowButton(final String showButton) {
		this.showButton = showButton;
	}

	public void setShowDate(final String showDate) {
		this.showDate = showDate;
	}

	public void setStatusCode(final int statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public String toString() {
		return "LicenseStatusResponse{" + "statusCode=" + statusCode + ", expirationDate='" + expirationDate + '\''
				+ ", customLicenseText='" + customLicenseText + '\'' + ", showButton='" + showButton + '\''
				+ ", showDate='" + showDate + '\'' + ", serverTime=" + serverTime + '}';
	}
}
