/*
 * Gson fills both fields from the server's JSON, and there are no setters. A reply without
 * StatusCode leaves the int at 0, which counts as success, and a missing ErrorMessage stays null.
 */
package com.melnozo.mymobilesecurity.model;

import com.google.gson.annotations.SerializedName;

/**
 * Plain server answer: StatusCode 0 is success, anything else a failure.
 */
public class ServerResponse {

	@SerializedName("StatusCode")
	private int statusCode;

	@SerializedName("ErrorMessage")
	private String errorMessage;

	public int getStatusCode() {
		return statusCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "ServerResponse{" + "statusCode=" + statusCode + ", errorMessage='" + errorMessage + '\'' + '}';
	}
}
