/*
 * Request body for a license status check, mapped by Gson to the keys SerialNumber, DeviceId,
 * Version, AppVersion, Token and BundleId. The five-argument constructor fills everything except
 * the token; the no-argument one leaves all fields null for the setters to fill.
 */
package com.melnozo.mymobilesecurity.model;

import com.google.gson.annotations.SerializedName;

public class LicenseStatusRequest {

	@SerializedName("SerialNumber")
	private String serialNumber;

	@SerializedName("DeviceId")
	private String deviceId;

	@SerializedName("Version")
	private String version;

	@SerializedName("AppVersion")
	private String appVersion;

	/**
	 * Nothing here assigns token, so it stays null; under Gson's default settings null fields are
	 * left out of the JSON.
	 */
	@SerializedName("Token")
	private String token;

	/**
	 * The Java name packageName goes out under the key BundleId; appVersion and packageName have
	 * no accessors, so only the constructor sets them.
	 */
	@SerializedName("BundleId")
	private String packageName;

	public LicenseStatusRequest() {
	}

	public LicenseStatusRequest(final String serialNumber, final String deviceId, final String version,
								final String appVersion, final String packageName) {

		this.serialNumber = serialNumber;
		this.deviceId = deviceId;
		this.version = version;
		this.appVersion = appVersion;
		this.packageName = packageName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getVersion() {
		return version;
	}

	public void setDeviceId(final String deviceId) {
		this.deviceId = deviceId;
	}

	public void setSerialNumber(final String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "LicenseStatusRequest{" + "serialNumber='" + serialNumber + '\'' + ", deviceId='" + deviceId + '\''
				+ ", version='" + version + '\'' + ", appVersion='" + appVersion + '\'' + ", token='" + token + '\''
				+ ", packageName='" + packageName + '\'' + '}';
	}
}
