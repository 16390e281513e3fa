package com.obnotra.apps.localledge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.obnotra.apps.localledge.welcome.WelcomeActivity;
import com.facebook.FacebookSdk;
import com.mobileapptracker.MobileAppTracker;
import com.parse.ParseUser;

public class StartActivity extends Activity {
	private static final String TAG = "StartActivity";
	public MobileAppTracker mobileAppTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Call Facebook Analytics
		FacebookSdk.sdkInitialize(getApplicationContext());

		// Crash details will be sent and reported to Crashlytics
		Crashlytics.start(this);
		MobileAppTracker.init(getApplicationContext(), "YOUR_ADVERTISER_ID",
				"YOUR_CONVERSION_KEY");
		mobileAppTracker = MobileAppTracker.getInstance();
		//check if gps turn on on device
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The GPS state is only logged; it does not affect which screen opens.
		boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (statusOfGPS == true) Log.i(TAG,"GPS OK");
		else Log.i(TAG,"GPS OFF");
		
		/**
		 * Check whether a user is already logged in or not
		 */
		if (ParseUser.getCurrentUser() != null) {
			// a user is logged in
			startActivity(new Intent(StartActivity.this, MainActivity.class));
			// Finished so that Back from the next screen does not return to this routing screen.
			finish();
		} else {
			// no user is logged in
			Intent intent = new Intent(StartActivity.this, WelcomeActivity.class);
			intent.putExtra("Source", StartActivity.class.getSimpleName());
			startActivity(intent);
			finish();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// mobileAppTracker is set in onCreate, which always runs before onResume, so it is set
		// here.
		mobileAppTracker.setReferralSources(this);
		mobileAppTracker.measureSession();
	}
}
