/*
 * Push registration body for Gson with the keys ClientType, SerialNumber, CloudRegistrationId,
 * ApiVersion, ProductId, PackageName and Locale. The constructor sets the client type, serial,
 * registration id and version; productId keeps its default of 1, and packageName and locale stay
 * null unless their setters are called.
 */
package com.melnozo.mymobilesecurity.model;

import com.google.gson.annotations.SerializedName;

/**
 * Class representing the JSON payload for the push registration
 */
public class RegisterPush {

	/**
	 * As in PushInfo, this initializer is always overwritten by the constructor, which is the only
	 * one.
	 */
	@SerializedName("ClientType")
	private int clientType = 0;

	@SerializedName("SerialNumber")
	private String serialNumber;

	@SerializedName("CloudRegistrationId")
	private String cloudRegistrationId;

	/**
	 * Serialized as ApiVersion, as given to the constructor or setVersion.
	 */
	@SerializedName("ApiVersion")
	private int version = 1;

	/**
	 * 1 is the only field default that survives construction, since no constructor parameter
	 * touches productId.
	 */
	@SerializedName("ProductId")
	private int productId = 1;

	@SerializedName("PackageName")
	private String packageName;

	/**
	 * Leaving locale or packageName null drops them from the JSON under Gson's default null
	 * handling.
	 */
	@SerializedName("Locale")
	private String locale;

	public RegisterPush(final String serialNumber, final int clientType, final String cloudRegistrationId, final int version) {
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

	public String getLocale() {
		return locale;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getProductId() {
		return productId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getVersion() {
		return version;
	}

	public void setClientType(final int clientType) {
		this.clientType = clientType;
	}

	public void setCloudRegistrationId(final String cloudRegistrationId) {
		this.cloudRegistrationId = cloudRegistrationId;
	}

	public void setLocale(final String locale) {
		this.locale = locale;
	}

	public void setPackageName(final String packageName) {
		this.packageName = packageName;
	}

	public void setProductId(final int productId) {
		this.productId = productId;
	}

	public void setSerialNumber(final String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setVersion(final int version) {
		this.version = version;
	}

}
