/*
 * Carries push registration data for Gson: a client type, a serial number, a cloud registration id
 * and a version string, under capitalized keys. Its only constructor takes all four values, so
 * every field is set at creation and the setters serve only to change them afterwards.
 */
package com.melnozo.mymobilesecurity.model;

import com.google.gson.annotations.SerializedName;

/**
 * Class representing the JSON payload with the push registration info
 */
public class PushInfo {

	/**
	 * The initializer 0 is replaced by the constructor argument in every instance built through
	 * the constructor.
	 */
	@SerializedName("ClientType")
	private int clientType = 0;

	@SerializedName("SerialNumber")
	private String serialNumber;

	@SerializedName("CloudRegistrationId")
	private String cloudRegistrationId;

	/**
	 * Version here is a String under the key Version, unlike RegisterPush, which sends an int
	 * under ApiVersion.
	 */
	@SerializedName("Version")
	private String version;

    public PushInfo(final String serialNumber, final int clientType,
                      final String cloudRegistrationId, final String version) {
        this.serialNumber = serialNumber;
        this.clientType = clientType;
        this.cloudRegistrationId = cloudRegistrationId;
        this.version = version;
    }

	public int getClientType() {
		return clientType;
	}

	public String getCloudRegistrationId() {
		return cloudRegistrationId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getVersion() {
		return version;
	}

	public void setClientType(final int clientType) {
		this.clientType = clientType;
	}

	public void setCloudRegistrationId(final String cloudRegistrationId) {
		this.cloudRegistrationId = cloudRegistrationId;
	}

	public void setSerialNumber(final String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "PushInfo{" + "serialNumber='" + serialNumber + '\''
				+ ", clientType=" + clientType + ", cloudRegistrationId='"
				+ cloudRegistrationId + '\'' + ", version='" + version + '\''
				+ '}';
	}



}
