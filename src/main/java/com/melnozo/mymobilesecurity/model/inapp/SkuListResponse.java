/*
 * Gson fills it from the server reply. A missing SkuList key makes getSkuList() return null, not
 * an empty list, and a missing StatusCode reads as 0.
 */
package com.melnozo.mymobilesecurity.model.inapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The SKU ids the server offers for in-app purchase.
 */
public class SkuListResponse {

	@SerializedName("StatusCode")
	private int statusCode;

	@SerializedName("SkuList")
	private List<String> skuList;

	public int getStatusCode() {
		return statusCode;
	}

	public List<String> getSkuList() {
		return skuList;
	}

	@Override
	public String toString() {
		return "SkuListResponse{" + "statusCode=" + statusCode + ", skuList=" + skuList + '}';
	}
}
