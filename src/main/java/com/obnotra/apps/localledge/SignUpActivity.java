/*
 * Registers a new account and logs it in. actSignUp_btnSignUpClick checks the fields locally, then
 * builds a ParseUser with a "status" of 1 and an "isAskForReview" of "0" and signs it up in the
 * background. On success it logs a completed-registration app event, sets the
 * isFirstTimeScreenName flag and logs in with the same credentials. After login it opens
 * HelpActivity or MainActivity depending on the first-open flag in shared preferences. A loading
 * HUD covers both requests and is hidden in every callback outcome. onPause dismisses any HUD
 * still showing.
 */
package com.obnotra.apps.localledge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.objects.LedgeSubscription;
import com.obnotra.apps.localledge.welcome.WelcomeActivity;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public class SignUpActivity extends ActionBarActivity {

	private EditText etUserName, etPassword, etEmail, name, repassword;
	private Button btnSignUp;
	private Toolbar toolbar;

	/**
	 * Reads from the preference file named by a string resource; the flag reads true until
	 * something stores false, and this class never writes it.
	 */
	protected boolean getFirstTimeReference() {
		SharedPreferences sharedPref = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		// Defaults to true when the flag has not been stored yet
		return sharedPref.getBoolean(
				getString(R.string.is_first_opent_app), true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		initialize();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		HudHelper.dismisIfNeed();
		// Logs 'app deactivate' App Event.
		AppEventsLogger.deactivateApp(this);
	}

	private void initialize() {
		etUserName = (EditText) findViewById(R.id.act_sign_up_et_username);
		etPassword = (EditText) findViewById(R.id.act_sign_up_et_password);
		etEmail = (EditText) findViewById(R.id.act_sign_up_et_email);
	}

	public void actSignUp_btnSignUpClick(View view) {
		// Retrieve the text and password entered
		final String userName = etUserName.getText().toString().toLowerCase();
		// The password is used as typed, untrimmed, for both sign-up and the later login.
		final String password = etPassword.getText().toString();
		// Trimmed and lower-cased so the stored email matches what the reset screen sends.
		String email = etEmail.getText().toString().trim().toLowerCase();

		// Check that user name, password and email are entered
		if (userName.equals("") || password.equals("") || email.equals("")) {
			Toast.makeText(this,
					getApplicationContext().getResources().getText(R.string.toast_login_missing_info), Toast.LENGTH_LONG)
					.show();
		} else {
			// Minimum length is four characters, so "abc" is rejected and "abcd" accepted.
			if (password.length() < 4) {
				Toast.makeText(this,
						R.string.toast_password_length,
						Toast.LENGTH_LONG).show();
			}else if (!email.contains("@") || !email.contains(".")) {
				// Same loose check as the reset screen: "name@host" is rejected for lack of a dot.
				Toast.makeText(this,
						"\"" + email + "\" " + getApplicationContext().getText(R.string.toast_is_not_an_email),
						Toast.LENGTH_LONG).show();
			} else {
				ParseUser user = new ParseUser();
				user.setUsername(userName);
				user.setPassword(password);
				user.setEmail(email);
				user.put("status", 1);
				user.put("isAskForReview", "0");
				// The HUD is shown before the request and replaced or hidden in every callback
				// branch.
				HudHelper.showLoadingWithMessage(this, getApplication().getResources()
						.getString(R.string.progress_sign_up));
				// Call the Parse signup method
				user.signUpInBackground(new SignUpCallback() {
					@Override
					public void done(ParseException e) {
						if (e == null) {
							AppEventsLogger logger = AppEventsLogger.newLogger(SignUpActivity.this);
							logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
							// Hiding and re-showing swaps the message text while the login request
							// runs.
							HudHelper.hideLoadingMessage();
							HudHelper.showLoadingWithMessage(SignUpActivity.this, getApplication().getResources()
									.getString(R.string.progress_sign_up_done));
							// The screen-name flag is set before login, so it is stored even if
							// login then fails.
							callFirstTimeScreenName();
							// Log the new user in right after signing up
							ParseUser.logInInBackground(userName, password, new LogInCallback() {
								@Override
								public void done(ParseUser loggedInUser, ParseException loginError) {
									if (loginError == null) {
										// Read only after a successful login, so the flag choice
										// affects just the success path.
										boolean isFirstTime = getFirstTimeReference();
										Intent intent;
										if (isFirstTime) {
											intent = new Intent(SignUpActivity.this,
													HelpActivity.class);
										} else {
											intent = new Intent(SignUpActivity.this,
													MainActivity.class);
										}
										startActivity(intent);
										LedgeSubscription.get();
										finish();
									} else {
										Toast.makeText(
												SignUpActivity.this,
												R.string.toast_login_false,
												Toast.LENGTH_LONG).show();
										// The account already exists at this point; a failed login
										// only shows a toast and closes the screen.
										finish();
									}
									// Runs after both outcomes; finish() does not return early, so
									// the HUD is still hidden.
									HudHelper.hideLoadingMessage();
								}
								
							});
							
						} else {							
							// The server's error message is appended to the toast, and the form
							// stays open for corrections.
							Toast.makeText(
									SignUpActivity.this,
									getApplicationContext().getString(R.string.toast_sign_up_false)
											+ " " + e.getMessage(),
									Toast.LENGTH_LONG).show();
							HudHelper.hideLoadingMessage();
						}
					}
				});
			}
		}
	}
	/**
	 * Marks the screen-name step as pending for later screens to read.
	 */
	private void callFirstTimeScreenName() {
		SharedPreferences sharedPref = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("isFirstTimeScreenName", true);
		// commit() writes synchronously, so the flag is saved before login starts.
		editor.commit();
	}
	/**
	 * Unlike the back button, cancel also opens WelcomeActivity after finishing.
	 */
	public void actSignUp_btnCancelClick(View v) {
		finish();
		Intent i = new Intent(this, WelcomeActivity.class);
		startActivity(i);
	}
}
