/*
 * Runs the authentication screens against the live backend: sign-up, log-in by name or e-mail, the
 * forgotten-password screen, cancel buttons, a log-in started from a push, and log-out from the
 * drawer. Each screen is built from the Intent the previous one started, so every step follows a
 * real transition. The app's requests finish on Parse's threads and answer on the main looper, so
 * results are waited for through Await.until rather than asserted at once. Buttons without ids are
 * found by their label text, and toasts are read only after ShadowToast is reset.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.welcome.WelcomeActivity;
import com.parse.ParseUser;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign up, log in, forgotten password, cancel and log out, from the welcome tour on. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

	/**
	 * No user is logged in whenever this is called, so StartActivity routes to WelcomeActivity,
	 * which is then opened from that Intent as the app would open it.
	 */
	private static WelcomeActivity tour() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		return Robolectric.buildActivity(WelcomeActivity.class, shadowOf(start).getNextStartedActivity())
				.setup().visible().get();
	}

	/** Waits for the screen {@code from} starts next, checks it is {@code cls} and opens it. */
	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		// Opening from the started Intent keeps any extras the previous screen put on it.
		Intent next = next(from, cls);
		return Robolectric.buildActivity(cls, next).setup().visible().get();
	}

	private static Intent next(Activity from, Class<?> cls) {
		// peek leaves the Intent queued, so waiting does not consume it; the get on the next line
		// then takes it exactly once.
		Await.until(cls.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		// Comparing class names catches a screen that went somewhere else, such as HelpActivity
		// where MainActivity was expected.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks the button showing the text of string {@code label} (the layouts name no id for these). */
	private static void click(Activity a, int label) {
		// findViewsWithText matches by substring and ignores case, so it can return labels and
		// buttons whose text only contains the label.
		ArrayList<View> found = new ArrayList<View>();
		String text = a.getString(label);
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			// Only a Button whose whole text equals the label counts, which skips those looser
			// matches; the first such button is clicked.
			if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
				v.performClick();
				return;
			}
		}
		// A label that no button shows fails the test here instead of letting it continue without
		// the click.
		throw new AssertionError("no button " + text);
	}

	private static String toastAfter(Activity a, int label) {
		// Clearing the latest toast first means the wait below succeeds only on a toast this click
		// produced, not one left from an earlier step.
		ShadowToast.reset();
		click(a, label);
		// Some toasts come from backend callbacks, so the check must wait for the looper to
		// deliver them.
		Await.until("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast().toString();
	}

	/**
	 * Nothing here waits; callers follow with open or next, which wait for the screen that comes
	 * after.
	 */
	private static void logIn(LoginActivity login, String name, String password) {
		type(login, R.id.act_login_et_username, name);
		type(login, R.id.act_login_et_password, password);
		click(login, R.string.label_btn_login);
	}

	private static MainActivity finishHelp(HelpActivity help) {
		// Each click on next moves one help page; the click on the last page starts an activity,
		// and that ends the loop.
		while (shadowOf(help).peekNextStartedActivity() == null) {
			help.findViewById(R.id.act_help_btn_next).performClick();
		}
		return open(help, MainActivity.class);
	}

	@Test
	public void signUpCreatesTheUserLogsInAndShowsHelpThenMain() throws Exception {
		WelcomeActivity welcome = tour();
		welcome.findViewById(R.id.f_welcome0_btn_signup_with_email).performClick();
		SignUpActivity signUp = open(welcome, SignUpActivity.class);
		// A unique name keeps this user from colliding with users left on the backend by earlier
		// runs.
		String name = Backend.unique("Joiner");
		type(signUp, R.id.act_sign_up_et_username, name);
		type(signUp, R.id.act_sign_up_et_password, "secret1");
		// The mixed-case domain is deliberate: the stored values asserted below are all lower
		// case, so the app lowercases name and e-mail before signing up.
		type(signUp, R.id.act_sign_up_et_email, name + "@Example.com");
		click(signUp, R.string.label_btn_sign_up);

		HelpActivity help = open(signUp, HelpActivity.class);
		assertTrue(signUp.isFinishing());
		// The user is fetched again from the backend, so the asserted fields are what the server
		// stored, not the local object.
		ParseUser stored = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
		assertEquals(name.toLowerCase(), stored.getUsername());
		assertEquals(name.toLowerCase() + "@example.com", stored.getEmail());
		assertEquals(1, stored.getInt("status"));
		// The review flag is stored as the string "0", while status is a number.
		assertEquals("0", stored.getString("isAskForReview"));
		finishHelp(help);
	}

	@Test
	public void signUpRefusesMissingFieldsShortPasswordsNonEmailsAndTakenNames() throws Exception {
		ParseUser taken = Backend.signUp("taken");
		// Logging the helper's user out makes the null check on the current user below prove that
		// the refused sign-up logged no one in.
		ParseUser.logOut();
		WelcomeActivity welcome = tour();
		welcome.findViewById(R.id.f_welcome0_btn_signup_with_email).performClick();
		SignUpActivity signUp = open(welcome, SignUpActivity.class);
		// With every field empty the first check to fail is the missing-information one.
		assertEquals(signUp.getString(R.string.toast_login_missing_info), toastAfter(signUp, R.string.label_btn_sign_up));

		type(signUp, R.id.act_sign_up_et_username, Backend.unique("short"));
		// A three-letter password is refused, while "abcd" below passes the length check, so four
		// characters is the shortest accepted.
		type(signUp, R.id.act_sign_up_et_password, "abc");
		type(signUp, R.id.act_sign_up_et_email, "short@example.com");
		assertEquals(signUp.getString(R.string.toast_password_length), toastAfter(signUp, R.string.label_btn_sign_up));

		type(signUp, R.id.act_sign_up_et_password, "abcd");
		type(signUp, R.id.act_sign_up_et_email, "short@example");
		// The toast quotes the typed text and appends the not-an-email message; "short@example"
		// fails only because it has no dot after the at sign.
		assertEquals("\"short@example\" " + signUp.getString(R.string.toast_is_not_an_email),
				toastAfter(signUp, R.string.label_btn_sign_up));

		// The taken name in upper case still collides, because sign-up lowercases the name first,
		// as the stored username above shows.
		type(signUp, R.id.act_sign_up_et_username, taken.getUsername().toUpperCase());
		type(signUp, R.id.act_sign_up_et_email, Backend.unique("other") + "@example.com");
		// Only the start of the toast is checked, since the sign-up failure text is followed by
		// more.
		assertTrue(toastAfter(signUp, R.string.label_btn_sign_up).startsWith(signUp.getString(R.string.toast_sign_up_false)));
		assertNull(ParseUser.getCurrentUser());
		assertFalse(signUp.isFinishing());
		assertNull(shadowOf(signUp).getNextStartedActivity());
	}

	@Test
	public void logInByEmailRemembersTheNameThenByUserNameGoesStraightToMain() throws Exception {
		ParseUser user = Backend.signUp("member");
		ParseUser.logOut();
		WelcomeActivity welcome = tour();
		welcome.findViewById(R.id.f_welcome0_btn_login).performClick();
		LoginActivity login = open(welcome, LoginActivity.class);
		// The remember box is checked by default, which is why the name is remembered for the
		// second log-in below.
		assertTrue(((CheckBox) login.findViewById(R.id.loginRemember)).isChecked());
		// A leading space and upper-case letters still log in by e-mail, so the typed value is
		// normalized before it is looked up.
		logIn(login, " " + user.getEmail().toUpperCase(), "secret1");
		finishHelp(open(login, HelpActivity.class));
		assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());

		ParseUser.logOut();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The remembered value is the e-mail as stored, not the padded upper-case text that was
		// typed.
		assertEquals(user.getEmail(), ((EditText) again.findViewById(R.id.act_login_et_username)).getText().toString());
		logIn(again, user.getUsername(), "secret1");
		// The second log-in, by user name, goes straight to MainActivity without the help screens.
		next(again, MainActivity.class);
		assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
	}

	@Test
	public void logInRefusesEmptyFieldsUnknownEmailsAndWrongPasswords() throws Exception {
		ParseUser user = Backend.signUp("guessed");
		ParseUser.logOut();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each step fills one more field so the check before it passes: empty name, then empty
		// password, then a wrong password.
		assertEquals(login.getString(R.string.toast_no_user_name_entered), toastAfter(login, R.string.label_btn_login));
		type(login, R.id.act_login_et_username, user.getUsername());
		assertEquals(login.getString(R.string.toast_no_password_entered), toastAfter(login, R.string.label_btn_login));
		type(login, R.id.act_login_et_password, "wrong1");
		assertEquals(login.getString(R.string.toast_invalid_login_credentials), toastAfter(login, R.string.label_btn_login));
		type(login, R.id.act_login_et_username, Backend.unique("nobody") + "@example.com");
		type(login, R.id.act_login_et_password, "secret1");
		// Input containing an at sign is treated as an e-mail and looked up; an address no user
		// has yields the wrong-email toast.
		assertEquals(login.getString(R.string.wrong_email), toastAfter(login, R.string.label_btn_login));
		assertNull(ParseUser.getCurrentUser());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aLoginStartedFromAPushGoesOnToThatLedge() throws Exception {
		Backend.signUp("owner");
		Ledge ledge = Backend.ledge("Public", 10.77, 106.70);
		ParseUser reader = Backend.signUp("reader");
		ParseUser.logOut();
		Context app = RuntimeEnvironment.getApplication();
		// Marks the app as opened before, so NavigateActivity takes the returning-user path and
		// asks the logged-out user to log in.
		app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
				.putBoolean(app.getString(R.string.is_first_opent_app), false).commit();
		// The extras are those a push for a ledge carries: the navigate type and the ledge's
		// object id.
		Intent push = new Intent(app, NavigateActivity.class).putExtra("typeNavigate", "navigate")
				.putExtra("ledgeId", ledge.getObjectId());
		NavigateActivity navigate = Robolectric.buildActivity(NavigateActivity.class, push).setup().get();

		LoginActivity login = open(navigate, LoginActivity.class);
		logIn(login, reader.getUsername(), "secret1");
		// After log-in the app continues to the pushed ledge instead of the main screen, passing
		// the ledge id and LoginActivity as its source.
		Intent details = next(login, LedgeDetailsActivity.class);
		assertEquals(ledge.getObjectId(), details.getStringExtra("ledgeId"));
		assertEquals(LoginActivity.class.getSimpleName(), details.getStringExtra("Source"));
	}

	@Test
	public void aForgottenPasswordSendsTheResetMailAndReturnsToLogin() throws Exception {
		ParseUser user = Backend.signUp("forgetful");
		ParseUser.logOut();
		WelcomeActivity welcome = tour();
		welcome.findViewById(R.id.f_welcome0_btn_login).performClick();
		LoginActivity login = open(welcome, LoginActivity.class);
		click(login, R.string.label_btn_forgot_password);
		RequestPasswordActivity reset = open(login, RequestPasswordActivity.class);
		type(reset, R.id.act_request_password_et_email, Backend.unique("nobody") + "@example.com");
		// An address no user has gives a generic error toast, and the screen stays open for
		// another try.
		assertEquals(reset.getString(R.string.toast_some_error_occur), toastAfter(reset, R.string.label_btn_reset_password));
		assertFalse(reset.isFinishing());
		// typed in other letter case than at sign-up
		type(reset, R.id.act_request_password_et_email, user.getEmail().toUpperCase());
		assertEquals(reset.getString(R.string.toast_email_was_successfully_sent_with_reset),
				toastAfter(reset, R.string.label_btn_reset_password));
		// On success the screen starts LoginActivity and finishes itself.
		next(reset, LoginActivity.class);
		assertTrue(reset.isFinishing());

		// The local backend writes each mail it sends as a file in this directory, a path relative
		// to the test's working directory.
		File mails = new File("backend/run/data/mails");
		// The mail is matched on its to field as JSON text, and the address is the stored
		// lower-case one even though upper case was typed.
		String to = "\"to\": \"" + user.getEmail() + "\"";
		// Mail files are written asynchronously, so the test polls for one.
		Await.until("the reset mail", () -> mailTo(mails, to) != null);
		assertTrue(mailTo(mails, to).contains("request_password_reset?token="));
	}

	private static String mailTo(File dir, String to) throws Exception {
		// listFiles returns null while the directory does not exist yet; treating that as empty
		// keeps the wait polling instead of failing.
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			// Each file is read whole, and the first one containing the to field is returned.
			String mail = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			if (mail.contains(to)) {
				return mail;
			}
		}
		return null;
	}

	@Test
	public void theResetScreenRefusesEmptyAndMalformedEmailsAndCancelsBackToLogin() {
		RequestPasswordActivity reset = Robolectric.buildActivity(RequestPasswordActivity.class).setup().get();
		assertEquals(reset.getString(R.string.toast_not_enter_email_yet), toastAfter(reset, R.string.label_btn_reset_password));
		type(reset, R.id.act_request_password_et_email, " nobody.example.com ");
		// The typed value is trimmed before it is checked and quoted in the toast.
		assertEquals("\"nobody.example.com\" " + reset.getString(R.string.toast_is_not_an_email),
				toastAfter(reset, R.string.label_btn_reset_password));
		assertFalse(reset.isFinishing());
		click(reset, R.string.g_btn_cancel);
		assertTrue(reset.isFinishing());
		// Cancel finishes the reset screen without starting any other.
		assertNull(shadowOf(reset).getNextStartedActivity());
	}

	@Test
	public void cancelOnLoginAndSignUpReturnsToTheTour() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.string.g_btn_cancel);
		assertTrue(login.isFinishing());
		// Cancel on both log-in and sign-up finishes the screen and returns to the welcome tour.
		open(login, WelcomeActivity.class);
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		click(signUp, R.string.g_btn_cancel);
		assertTrue(signUp.isFinishing());
		open(signUp, WelcomeActivity.class);
	}

	@Test
	public void logOutFromTheDrawerReturnsToLoginWithNoUser() throws Exception {
		Backend.signUp("leaver");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The signed-up user is still current, so StartActivity opens MainActivity.
		MainActivity main = open(start, MainActivity.class);
		ViewGroup drawer = (ViewGroup) main.findViewById(R.id.drawer);
		// The log-out row is found by position: the drawer's second child holds the rows in its
		// first child, and log-out is the ninth row (index 8), so reordering the drawer changes
		// which row is clicked.
		ViewGroup rows = (ViewGroup) ((ViewGroup) drawer.getChildAt(1)).getChildAt(0);
		rows.getChildAt(8).performClick();
		assertNull(ParseUser.getCurrentUser());
		assertTrue(main.isFinishing());
		open(main, LoginActivity.class);
	}
}
