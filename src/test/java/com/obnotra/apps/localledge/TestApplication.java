package com.obnotra.apps.localledge;

import static org.robolectric.Shadows.shadowOf;

import com.facebook.login.FacebookStandIn;
import com.obnotra.apps.localledge.common.LocalLedgeApplication;
import com.parse.ParseTestSupport;

/**
 * The Application Robolectric builds for each test: the real one, after clearing Parse's static state from
 * the previous test and making the Google advertising-id service unbindable (the Facebook SDK binds it,
 * and Robolectric's null binder fails a later test on the main looper), with the permissions Android grants at
 * install, and sending Facebook's Graph calls to the backend's Facebook stand-in.
 */
public class TestApplication extends LocalLedgeApplication {
	@Override
	public void onCreate() {
		ParseTestSupport.reset();
		shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// granted at install below targetSdk 23; Parse's saveEventually queue needs them from the start
		shadowOf(this).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.INTERNET);
		try {
			FacebookStandIn.route(this);
		} catch (Exception e) {
			throw new IllegalStateException("the backend's Facebook stand-in", e);
		}
		super.onCreate();
	}
}
