/*
 * User registration body for Gson; it has no accessors, so the constructor fixes every value.
 */
package com.melnozo.mymobilesecurity.model;

import com.google.gson.annotations.SerializedName;

public class RegisterUserRequest {

	@SerializedName("SerialNumber")
	private String serialNumber;

	@SerializedName("DeviceId")
	private String deviceId;

	@SerializedName("Email")
	private String email;

	@SerializedName("Name")
	private String name;

	@SerializedName("Password")
	private String password;

	@SerializedName("Version")
	private String version;

	public RegisterUserRequest(final String serialNumber, final String deviceId, final String email,
							   final String name, final String password) {

		this.serialNumber = serialNumber;
		this.deviceId = deviceId;
		this.email = email;
		this.name = name;
		this.password = password;
		// Version is the string "3" for every instance and goes out as a JSON string, not a
		// number.
		this.version = "3";
	}

	/**
	 * The password is left out of this text, so logging the object does not print it.
	 */
	@Override
	public String toString() {
		return "RegisterUserRequest{" + "serialNumber='" + serialNumber + '\'' + ", deviceId='" + deviceId + '\''
				+ ", email='" + email + '\'' + ", name='" + name + '\'' + ", version=" + version + '}';
	}
}
