// Plain stand-in for the MobileAppTracker (MAT) attribution service: it measures and sends nothing.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {

	private static final String TAG = "MobileAppTracker";
	private static MobileAppTracker instance;

	private MobileAppTracker() {
	}

	/** Would set up the tracker with the advertiser's keys; here it only makes the instance. */
	public static synchronized void init(Context context, String advertiserId, String conversionKey) {
		if (instance == null) {
			instance = new MobileAppTracker();
		}
		Log.d(TAG, "init: stand-in, nothing is tracked");
	}

	/** The one instance; made on first use, so callers never get null. */
	public static synchronized MobileAppTracker getInstance() {
		if (instance == null) {
			instance = new MobileAppTracker();
		}
		return instance;
	}

	public void setReferralSources(Activity activity) {
		Log.d(TAG, "setReferralSources: ignored");
	}

	public void measureSession() {
		Log.d(TAG, "measureSession: ignored");
	}
}
