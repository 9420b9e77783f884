/*
 * Carries a locale and a version string that Gson serializes under the keys Locale and Version;
 * both start null and are filled only through the setters, since no constructor takes them.
 */
package com.melnozo.mymobilesecurity.model;

import com.google.gson.annotations.SerializedName;

public class FaqRequest {

	@SerializedName("Locale")
	private String locale;

	@SerializedName("Version")
	private String version;

	public String getLocale() {
		return locale;
	}

	public String getVersion() {
		return version;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "FaqRequest{" +
				"locale='" + locale + '\'' +
				", version='" + version + '\'' +
				'}';
	}
}
