/*
 * Signs people in with Facebook from the welcome page and from the login screen, reached from
 * `StartActivity` as the app reaches them. Each run taps a Facebook button and checks that the
 * SDK's `FacebookActivity` was started. It then hands the screen the result that `FacebookStandIn`
 * builds for a signed-in person, and reads the screen the app goes on to. The preference file
 * decides where that is: `HelpActivity` on a first opening, `MainActivity` once help was seen. The
 * `isFirstTimeScreenName` flag marks a new sign-up that still needs a screen name.
 */
package com.obnotra.apps.localledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.FacebookStandIn;
import com.obnotra.apps.localledge.welcome.WelcomeActivity;
import bolts.Task;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in and sign up with Facebook from the welcome page and the login screen, from the app's start. Facebook is
 * the backend's stand-in: it signs in the person the test gives it, and answers Graph /me with that profile.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * `WelcomeActivity` is built from the intent that `StartActivity` itself started, so the test
	 * follows the app's own route to it.
	 */
	private WelcomeActivity welcome() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		return Robolectric.buildActivity(WelcomeActivity.class, shadowOf(start).getNextStartedActivity()).setup().visible().get();
	}

	private LoginActivity login() {
		WelcomeActivity welcome = welcome();
		welcome.findViewById(R.id.f_welcome0_btn_login).performClick();
		// The login screen is built from the intent that the welcome page's login button starts.
		return Robolectric.buildActivity(LoginActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().visible().get();
	}

	private JSONObject person() throws Exception {
		// A unique name per call, so each test signs up a person the backend has not seen. The
		// e-mail is built from that name.
		String name = Backend.unique("fb");
		return new JSONObject().put("name", "Ann " + name).put("gender", "female").put("email", name + "@example.com");
	}

	/** Taps the screen's Facebook button: the SDK starts its login screen for a result. */
	private Intent tapFacebook(Activity screen, int button) {
		screen.findViewById(button).performClick();
		Intent login = shadowOf(screen).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
		return login;
	}

	/** Facebook signs the person in and its login screen returns; gives the screen the app goes on to. */
	private Intent signInWithFacebook(Activity screen, int button, JSONObject person) throws Exception {
		Intent login = tapFacebook(screen, button);
		// Delivers the login screen's result to the screen's `onActivityResult`, as if Facebook's
		// screen had returned with this person signed in.
		shadowOf(screen).receiveResult(login, Activity.RESULT_OK, FacebookStandIn.result(login, FacebookStandIn.signIn(app, person)));
		Intent[] next = new Intent[1];
		// The next screen starts asynchronously. It is polled into a one-element array because the
		// lambda cannot assign a local variable.
		Await.until("the next screen", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertTrue(screen.isFinishing());
		return next[0];
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
	}

	private void helpSeenBefore() {
		// Marks help as already seen, so a sign-in goes to `MainActivity` instead of
		// `HelpActivity`. The first test leaves this unset and expects `HelpActivity`; the third
		// sets it and expects `MainActivity`.
		prefs().edit().putBoolean(app.getString(R.string.is_first_opent_app), false).commit();
	}

	/** The current user, as stored: the profile's e-mail and name, with the screen-name dialog still to come. */
	private void assertSignedUpFrom(JSONObject person) throws Exception {
		ParseUser user = ParseUser.getCurrentUser();
		// Fetches again so the checks read what the backend stored, not the local copy.
		user.fetch();
		assertEquals(person.getString("email"), user.getEmail());
		assertEquals(person.getString("name"), user.getString("shownName"));
		assertTrue(prefs().getBoolean("isFirstTimeScreenName", false));
	}

	private static void assertScreen(Class<?> expected, Intent next) {
		assertEquals(expected.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aNewPersonSignsUpOnTheWelcomePageWithTheirFacebookProfile() throws Exception {
		JSONObject person = person();
		person.remove("gender"); // not granted
		// Even without the gender, sign-up completes and stores the e-mail and name.
		Intent next = signInWithFacebook(welcome(), R.id.f_welcome0_ll_signup_with_facebook, person);
		assertScreen(HelpActivity.class, next);
		assertSignedUpFrom(person);
	}

	@Test
	public void aNewPersonGoesOnWhenTheirFacebookProfileCannotBeRead() throws Exception {
		FacebookSdk.setFacebookDomain("facebook@127.0.0.1:9"); // Graph /me unreachable
		Intent next = signInWithFacebook(welcome(), R.id.f_welcome0_ll_signup_with_facebook, person());
		// With the profile unreadable, only the next screen and the screen-name flag are checked,
		// because there is no e-mail or name to compare.
		assertScreen(HelpActivity.class, next);
		assertTrue(prefs().getBoolean("isFirstTimeScreenName", false));
	}

	@Test
	public void aNewPersonLogsInWithFacebookOnTheLoginScreen() throws Exception {
		helpSeenBefore();
		JSONObject person = person();
		Intent next = signInWithFacebook(login(), R.id.act_login_ll_facebook_login, person);
		assertScreen(MainActivity.class, next);
		assertSignedUpFrom(person);
	}

	@Test
	public void aFacebookUserWhoSignedUpBeforeGoesStraightOnFromBothScreens() throws Exception {
		JSONObject person = FacebookStandIn.signIn(app, person());
		// The person is signed up beforehand with the token and id that `FacebookStandIn.signIn`
		// returned, waiting for the task to finish. A screen name is then saved and the user
		// logged out, so the screens below meet an existing account.
		Task<ParseUser> signUp = ParseFacebookUtils.logInInBackground(new AccessToken(person.getString("access_token"),
				FacebookSdk.getApplicationId(), person.getString("id"), null, null, null, null, null));
		signUp.waitForCompletion();
		ParseUser before = signUp.getResult();
		before.put("shownName", "Chosen name");
		before.save();
		ParseUser.logOut();
		helpSeenBefore();
		// Only the id is given, so Facebook signs in the same person again.
		JSONObject again = new JSONObject().put("id", person.getString("id"));

		assertScreen(MainActivity.class, signInWithFacebook(welcome(), R.id.f_welcome0_ll_signup_with_facebook, again));
		assertEquals(before.getObjectId(), ParseUser.getCurrentUser().getObjectId());
		ParseUser.logOut();
		assertScreen(MainActivity.class, signInWithFacebook(login(), R.id.act_login_ll_facebook_login, again));
		ParseUser user = ParseUser.getCurrentUser();
		assertEquals(before.getObjectId(), user.getObjectId());
		user.fetch();
		assertEquals("Chosen name", user.getString("shownName"));
		// A returning user keeps their chosen name, and the screen-name flag is never written.
		assertFalse(prefs().contains("isFirstTimeScreenName"));
	}

	@Test
	public void cancellingTheFacebookLoginShowsTheCancelledToastOnBothScreens() throws Exception {
		String cancelled = app.getString(R.string.toast_facebook_cancelled);
		Activity[] screens = {welcome(), login()};
		int[] buttons = {R.id.f_welcome0_ll_signup_with_facebook, R.id.act_login_ll_facebook_login};
		for (int i = 0; i < screens.length; i++) {
			Activity screen = screens[i];
			// Resets toasts so a toast left by the previous screen cannot satisfy this screen's
			// wait.
			ShadowToast.reset();
			// A cancelled result with no data: nothing must be signed in, no screen started, and
			// the screen stays open.
			shadowOf(screen).receiveResult(tapFacebook(screen, buttons[i]), Activity.RESULT_CANCELED, null);
			Await.until("the cancelled toast", () -> cancelled.equals(ShadowToast.getTextOfLatestToast()));
			assertNull(ParseUser.getCurrentUser());
			assertNull(shadowOf(screen).getNextStartedActivity());
			assertFalse(screen.isFinishing());
		}
	}
}
