// Plain stand-in for the Crashlytics crash-reporting service: it reports nothing.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

	private static final String TAG = "Crashlytics";

	private Crashlytics() {
	}

	/** Would start crash reporting; here it only logs. */
	public static void start(Context context) {
		Log.d(TAG, "start: stand-in, no crash is reported");
	}
}
