/*
 * Keeps a local view of a license: a type from the TYPE_ constants, a status, an expiration time
 * and last server request time as longs, a serial number, and display options for a button, a date
 * and optional custom text. The constructor fills only type, expiration, serial and last server
 * time; everything else keeps its field default until a setter changes it. Unlike the server
 * payload classes here, it carries no Gson annotations.
 */
package com.melnozo.mymobilesecurity.model;

public class License {

	public static final int TYPE_PREMIUM = 0;
	public static final int TYPE_TRIAL = 1;
	public static final int TYPE_FREE = 2;

	private int type;
	/**
	 * status is not a constructor parameter, so it reads 0 until setStatus is called.
	 */
	private int status;

	/**
	 * The button is shown by default, while showDate starts false and customLicenseText null, so a
	 * freshly built License shows a button, no date and no custom text.
	 */
	private boolean showButton = true;

	private boolean showDate;
	private String customLicenseText;
	private long expirationDate;
	private String serialNumber;
	private long lastServerTimeRequest;

	public License(final long expirationDate, final String serialNumber, final int type,
			final long lastServerTimeRequest) {
		this.type = type;
		this.expirationDate = expirationDate;
		this.serialNumber = serialNumber;
		this.lastServerTimeRequest = lastServerTimeRequest;
	}

	public String getCustomLicenseText() {
		return customLicenseText;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public long getLastServerTimeRequest() {
		return lastServerTimeRequest;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	public boolean isShowButton() {
		return showButton;
	}

	public boolean isShowDate() {
		return showDate;
	}

	public void setCustomLicenseText(final String customLicenseText) {
		this.customLicenseText = customLicenseText;
	}

	public void setExpirationDate(final long expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setLastServerTimeRequest(final long lastServerTimeRequest) {
		this.lastServerTimeRequest = lastServerTimeRequest;
	}

	public void setSerialNumber(final String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setShowButton(final boolean showButton) {
		this.showButton = showButton;
	}

	public void setShowDate(final boolean showDate) {
		this.showDate = showDate;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public void setType(final int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "License{" + "type=" + type + ", status=" + status + ", showButton=" + showButton + ", showDate="
				+ showDate + ", customLicenseText='" + customLicenseText + '\'' + ", expirationDate=" + expirationDate
				+ ", serialNumber='" + serialNumber + '\'' + ", lastServerTimeRequest=" + lastServerTimeRequest + '}';
	}
}
