// Plain stand-in for the MobileAppTracker install-referrer receiver: it does nothing.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Named in the manifest as the receiver of com.android.vending.INSTALL_REFERRER.
 */
public class Tracker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The referrer is not recorded.
	}
}
