package com.obnotra.apps.localledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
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
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().visible().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.act_welcome_pager);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(pager.getAdapter().getCount() >= 2);
		View firstPage = welcome.findViewById(R.id.f_welcome0_btn_signup_with_email);
		assertNotNull(firstPage);
		assertTrue(firstPage.isShown());
		System.out.println("StartActivity reached " + welcome.getClass().getSimpleName() + ", page "
				+ (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount() + " showing");
	}
}
