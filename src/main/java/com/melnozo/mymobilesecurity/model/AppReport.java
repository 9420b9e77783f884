/*
 * Describes a report about one installed app for Gson to serialize: the package name and version
 * plus five boolean flags, each marking one reason for the report. The flags are independent, so
 * any combination, including none, can be sent, and each is set and read through its own accessor
 * pair.
 */
package com.melnozo.mymobilesecurity.model;

import com.google.gson.annotations.SerializedName;

/**
 * Class representing the JSON payload of an App report
 */
public class AppReport {

	/**
	 * packageName and version stay null until set; under Gson's default settings null fields are
	 * omitted, so an unset name is missing from the JSON rather than sent as an empty value.
	 */
	@SerializedName("PackageName")
	private String packageName;

	/**
	 * Unset flags stay false, so a report built by setting only one reason still sends the other
	 * four as false.
	 */
	@SerializedName("MaliciousBilling")
	private boolean maliciousBilling;

	@SerializedName("CannotUninstall")
	private boolean cannotUninstall;

	@SerializedName("MaliciousPlugins")
	private boolean maliciousPlugins;

	@SerializedName("InstallAnother")
	private boolean installAnother;

	@SerializedName("OtherReason")
	private boolean otherReason;

	@SerializedName("Version")
	private String version;

	public String getPackageName() {
		return packageName;
	}

	public String getVersion() {
		return version;
	}

	public boolean isCannotUninstall() {
		return cannotUninstall;
	}

	public boolean isInstallAnother() {
		return installAnother;
	}

	public boolean isMaliciousBilling() {
		return maliciousBilling;
	}

	public boolean isMaliciousPlugins() {
		return maliciousPlugins;
	}

	public boolean isOtherReason() {
		return otherReason;
	}

	public void setCannotUninstall(final boolean cannotUninstall) {
		this.cannotUninstall = cannotUninstall;
	}

	public void setInstallAnother(final boolean installAnother) {
		this.installAnother = installAnother;
	}

	public void setMaliciousBilling(final boolean maliciousBilling) {
		this.maliciousBilling = maliciousBilling;
	}

	public void setMaliciousPlugins(final boolean maliciousPlugins) {
		this.maliciousPlugins = maliciousPlugins;
	}

	public void setOtherReason(final boolean otherReason) {
		this.otherReason = otherReason;
	}

	public void setPackageName(final String packageName) {
		this.packageName = packageName;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "AppReport{" + "packageName='" + packageName + '\''
				+ ", maliciousBilling=" + maliciousBilling
				+ ", cannotUninstall=" + cannotUninstall
				+ ", maliciousPlugins=" + maliciousPlugins
				+ ", installAnother=" + installAnother + ", otherReason="
				+ otherReason + ", version='" + version + '\'' + '}';
	}
}
