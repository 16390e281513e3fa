/*
 * Drives StartActivity under Robolectric and checks which screen it hands over to. With no session
 * it goes to the welcome tour, and with a user just signed up on the backend it goes to the main
 * screen. In both cases StartActivity finishes itself, and the test builds the next activity from
 * the Intent it started, so it sees the screen a real launch would show. The third test works the
 * tour's controls: the first page keeps the page indicator and button bar hidden, learn-more
 * reveals them, and the buttons lead to login, sign-up or back to page one.
 */
package com.obnotra.apps.localledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import com.obnotra.apps.localledge.welcome.WelcomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start, as the README's start command runs it: it says which screen it reached. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void aNewUserReachesTheWelcomeTour() {
		// setup() runs create, start and resume, so StartActivity has already chosen its next
		// screen when get() returns; no user is logged in here, which is what selects the tour.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().visible().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.act_welcome_pager);
		assertEquals(0, pager.getCurrentItem());
		// At least two pages are required, since the learn-more control in the third test turns to
		// page index 1.
		assertTrue(pager.getAdapter().getCount() >= 2);
		View firstPage = welcome.findViewById(R.id.f_welcome0_btn_signup_with_email);
		assertNotNull(firstPage);
		assertTrue(firstPage.isShown());
		// The pager index is zero-based, so index 0 is printed as page 1.
		System.out.println("StartActivity reached " + welcome.getClass().getSimpleName() + ", page "
				+ (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount() + " showing");
	}

	@Test
	public void aLoggedInUserReachesTheMainScreen() throws Exception {
		// Backend.signUp leaves the new user as Parse's current user, and that is what sends
		// StartActivity to MainActivity instead of the tour.
		Backend.signUp("starter");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		assertFalse(main.isFinishing());
		assertTrue(main.findViewById(R.id.pagerTest1).isShown());
	}

	@Test
	public void theTourControlsTurnPagesAndOpenSignUpAndLogin() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
				shadowOf(start).getNextStartedActivity()).setup().visible().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.act_welcome_pager);
		View indicator = welcome.findViewById(R.id.act_welcome_indicator);
		LinearLayout bar = (LinearLayout) welcome.findViewById(R.id.act_welcome_ll_btn);
		// On the first page both controls are INVISIBLE rather than GONE, so they keep their space
		// while hidden.
		assertEquals(View.INVISIBLE, indicator.getVisibility());
		assertEquals(View.INVISIBLE, bar.getVisibility());

		welcome.findViewById(R.id.f_welcome0_tv_learn_more).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(indicator.isShown());
		assertTrue(bar.isShown());
		((Button) welcome.findViewById(R.id.act_welcome_btn_login)).performClick();
		// assertNextScreen takes the started Intent off the queue, so each later check sees only
		// what the following click starts.
		assertNextScreen(welcome, LoginActivity.class);
		((Button) welcome.findViewById(R.id.act_welcome_btn_signup)).performClick();
		// The tour's own sign-up button starts no activity; it returns the pager to the first page
		// and hides the controls again.
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, indicator.getVisibility());
		assertEquals(View.INVISIBLE, bar.getVisibility());

		welcome.findViewById(R.id.f_welcome0_btn_signup_with_email).performClick();
		assertNextScreen(welcome, SignUpActivity.class);
		welcome.findViewById(R.id.f_welcome0_btn_login).performClick();
		assertNextScreen(welcome, LoginActivity.class);
	}

	/**
	 * getNextStartedActivity removes the Intent it returns; if the click started nothing it
	 * returns null and the chained call throws, failing the test.
	 */
	private static void assertNextScreen(android.app.Activity from, Class<?> screen) {
		assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}
}
