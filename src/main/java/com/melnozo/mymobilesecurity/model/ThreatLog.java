/*
 * Plain record of one threat entry: an infected item and a signature as Strings and a log time as
 * a long, each with one getter and setter and no annotations.
 */
package com.melnozo.mymobilesecurity.model;

public class ThreatLog {

	private String mInfectedItem;
	private long mLogTime;
	private String mSignature;

	public String getInfectedItem() {
		return mInfectedItem;
	}

	public long getLogTime() {
		return mLogTime;
	}

	public String getSignature() {
		return mSignature;
	}

	public void setInfectedItem(final String infectedItem) {
		mInfectedItem = infectedItem;
	}

	public void setLogTime(final long logTime) {
		mLogTime = logTime;
	}

	public void setSignature(final String signature) {
		mSignature = signature;
	}
}
