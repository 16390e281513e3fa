// Plain stand-in for the Google Analytics v1 service: it records and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance;

	private GoogleAnalyticsTracker() {
	}

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.v(TAG, "startNewSession: stand-in, nothing is tracked");
	}

	public void stopSession() {
		Log.v(TAG, "stopSession");
	}

	public void trackPageView(String page) {
		Log.v(TAG, "trackPageView: " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.v(TAG, "trackEvent: " + category + "/" + action + "/" + label + "/" + value);
	}

	/** Nothing is queued, so nothing is dispatched. */
	public boolean dispatch() {
		return false;
	}

	/** The referrer is not stored. */
	public boolean setReferrer(String referrer) {
		Log.v(TAG, "setReferrer: " + referrer);
		return false;
	}
}
