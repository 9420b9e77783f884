/*
 * Gson writes this object as JSON, putting each field under the capitalised key named in its
 * SerializedName. Callers fill it through the setters, and only the order id and serial number can
 * be read back. With Gson's default settings a field left null is left out of the JSON, so a
 * setter that was never called drops that key from the request.
 */
package com.melnozo.mymobilesecurity.model;

import com.google.gson.annotations.SerializedName;

/**
 * Class representing the JSON payload of an activation request with an order id
 */
public class Order {

	@SerializedName("OrderId")
	private String orderId;

	@SerializedName("SerialNumber")
	private String serialNumber;

	@SerializedName("DeviceId")
	private String deviceId;

	@SerializedName("Version")
	private String version;

	@SerializedName("BundleId")
	private String bundleId;

	@SerializedName("Email")
	private String email;

	@SerializedName("Name")
	private String name;

	/**
	 * Sent as the plain string it was given; nothing here parses or checks it.
	 */
	@SerializedName("GooglePlayQueryString")
	private String googlePlayQueryString;

	public String getOrderId() {
		return orderId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setOrderId(final String orderId) {
		this.orderId = orderId;
	}

	public void setSerialNumber(final String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setDeviceId(final String deviceId) {
		this.deviceId = deviceId;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	public void setBundleId(final String bundleId) {
		this.bundleId = bundleId;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setGooglePlayQueryString(final String googlePlayQueryString) {
		this.googlePlayQueryString = googlePlayQueryString;
	}

	/**
	 * Lists every field in quotes, email and name included; a field never set prints as the text
	 * null.
	 */
	@Override
	public String toString() {
		return "Order{" + "orderId='" + orderId + '\'' + ", serialNumber='" + serialNumber + '\''
				+ ", deviceId='" + deviceId + '\'' + ", version='" + version + '\'' + ", bundleId='" + bundleId
				+ '\'' + ", email='" + email + '\'' + ", name='" + name + '\'' + ", googlePlayQueryString='"
				+ googlePlayQueryString + '\'' + '}';
	}
}
