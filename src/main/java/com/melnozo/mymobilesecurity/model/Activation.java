/*
 * Holds the outcome of an activation request as Gson maps it from JSON: a numeric status, a serial
 * number and a server time. The status is compared against the int constants declared here, and a
 * no-argument constructor plus a setter per field let the object be filled by deserialization or
 * by hand.
 */
package com.melnozo.mymobilesecurity.model;

import com.google.gson.annotations.SerializedName;

/**
 * Class representing the JSON payload of the activation task
 */
public class Activation {

	/**
	 * The codes are sparse and unordered, so callers must match exact values rather than ranges.
	 */
	public static final int ACTIVATION_INVALID_STATUS = -1;
	public static final int ACTIVATION_STATUS_SUCCESS = 0;
	public static final int ACTIVATION_STATUS_INVALID_ORDER_ID = 1;
	public static final int ACTIVATION_STATUS_CONVERTED_ORDER_ID = 2;
	public static final int ACTIVATION_STATUS_SUCCESS_FREE_SERIAL = 10;
	public static final int ACTIVATION_STATUS_SERVER_ERROR = 200;
	public static final int ACTIVATION_STATUS_NO_ORDER_ID = 400;
    public static final int ACTIVATION_STATUS_NO_INTERNET = 500;
    public static final int ACTIVATION_STATUS_INCOMPATIBLE_VERSION = 100;

	/**
	 * A payload without StatusCode leaves this at 0, which equals ACTIVATION_STATUS_SUCCESS.
	 */
	@SerializedName("StatusCode")
	private int statusCode;

	@SerializedName("SerialNumber")
	private String serialNumber;

	private long serverTime;

	public String getSerialNumber() {
		return serialNumber;
	}

	public long getServerTime() {
		return serverTime;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setSerialNumber(final String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setServerTime(final long serverTime) {
		this.serverTime = serverTime;
	}

	public void setStatusCode(final int statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public String toString() {
		return "Activation{" + "statusCode=" + statusCode + ", serialNumber='"
				+ serialNumber + '\'' + ", serverTime=" + serverTime + '}';
	}
}
