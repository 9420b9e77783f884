package com.melnozo.mymobilesecurity.model.inapp;

import com.google.gson.annotations.SerializedName;

/**
 * Server answer to a prepared purchase: the payload that verify and process send back.
 */
public class PrepareTxResponse {

	@SerializedName("StatusCode")
	private int statusCode;

	@SerializedName("Payload")
	private String payload;

	public int getStatusCode() {
		return statusCode;
	}

	public String getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		return "PrepareTxResponse{" + "statusCode=" + statusCode + ", payload='" + payload + '\'' + '}';
	}
}
