package com.melnozo.mymobilesecurity.model;

import com.google.gson.annotations.SerializedName;

/**
 * Server answer to a user registration: 0 registered, 20 already registered, anything else an
 * error described by ErrorMessage.
 */
public class RegisterUserResponse {

	@SerializedName("ResponseCode")
	private int responseCode;

	@SerializedName("ErrorMessage")
	private String errorMessage;

	public RegisterUserResponse(final int responseCode, final String errorMessage) {
		this.responseCode = responseCode;
		this.errorMessage = errorMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "RegisterUserResponse{" + "responseCode=" + responseCode + ", errorMessage='" + errorMessage + '\'' + '}';
	}
}
