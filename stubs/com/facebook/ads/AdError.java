// Stand-in for the Facebook Audience Network SDK (old API, no ad service here): a small working replacement of the members this app calls.
package com.facebook.ads;

/**
 * Why an ad did not load.
 */
public class AdError {

	private final int errorCode;
	private final String errorMessage;

	public AdError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
