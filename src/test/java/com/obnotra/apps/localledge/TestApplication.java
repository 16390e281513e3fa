package com.obnotra.apps.localledge;

import static org.robolectric.Shadows.shadowOf;

import com.facebook.login.FacebookStandIn;
import com.obnotra.apps.localledge.common.LocalLedgeApplication;
import com.parse.ParseTestSupport;
import java.lang.reflect.Method;
import org.robolectric.TestLifecycleApplication;

/**
 * The Application Robolectric builds for each test: the real one, after clearing Parse's static state from
 * the previous test and making the Google advertising-id service unbindable (the Facebook SDK binds it,
 * and Robolectric's null binder fails a later test on the main looper), with the permissions Android grants at
 * install, and sending Facebook's Graph calls to the backend's Facebook stand-in. Each test ends only when
 * the requests that its screens started have answered, so that no answer reaches the next test's looper.
 */
public class TestApplication extends LocalLedgeApplication implements TestLifecycleApplication {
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

	@Override
	public void beforeTest(Method method) {}

	@Override
	public void prepareTest(Object test) {}

	@Override
	public void afterTest(Method method) {
		Await.drained();
	}
}
