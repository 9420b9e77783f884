/*
 * Holds one country entry: a country code, a phone code and a display name, all fixed at
 * construction because the class has no setters.
 */
package com.melnozo.mymobilesecurity.model;

/**
 * POJO that represents a country code item
 */
public class CountryCode {

	private String countryCode;
	private String phoneCode;
	private String countryName;

	/**
	 * All three parameters are Strings, so swapping their order still compiles; pass the country
	 * code, then the phone code, then the name.
	 */
	public CountryCode(final String countryCode, final String phoneCode, final String countryName) {
		this.countryCode = countryCode;
		this.phoneCode = phoneCode;
		this.countryName = countryName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getPhoneCode() {
		return phoneCode;
	}

	@Override
	public String toString() {
		return "CountryCode{" +
				"countryCode='" + countryCode + '\'' +
				", phoneCode='" + phoneCode + '\'' +
				", countryName='" + countryName + '\'' +
				'}';
	}
}
