/*
 * Lets a user ask for a password reset email. btnResetClick trims and lower-cases the typed
 * address and makes a loose check that it is non-empty and contains "@" and ".". It then shows a
 * loading HUD and calls ParseUser.requestPasswordResetInBackground. The callback hides the HUD and
 * either moves to LoginActivity or shows an error and stays here so the user can retry. onPause
 * dismisses any HUD still showing and logs the deactivate app event.
 */
package com.obnotra.apps.localledge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obnotra.apps.localledge.dialog.HudHelper;
import com.facebook.appevents.AppEventsLogger;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class RequestPasswordActivity extends ActionBarActivity {

	private EditText etEmail;
	private Toolbar toolbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_password);
		
		initialize();
	}
	public void actRequestPassword_btnCancelClick(View v) {
		// finish this activity
		finish();
	}
	
	public void btnResetClick(View v){
		// Trimmed so surrounding spaces neither fail the checks nor reach the reset request, and
		// lower-cased as sign-up stores it.
		String email = etEmail.getText().toString().trim().toLowerCase();
		if(email.equals("")){
			Toast.makeText(this, getString(R.string.toast_not_enter_email_yet),Toast.LENGTH_SHORT).show();
		}
		else if(!email.contains("@") || !email.contains(".")){
			// Reached when either mark is missing, so "a@b" fails for lack of a dot; the entered
			// text is quoted in the message.
			Toast.makeText(this, "\"" + email + "\" " + getText(R.string.toast_is_not_an_email),Toast.LENGTH_LONG).show();
		}
		else {
						
			// The HUD stays up until the callback runs, and the callback hides it first on both
			// outcomes.
			HudHelper.showLoadingWithMessage(this, getString(R.string.progress_request_reset_password));
			ParseUser.requestPasswordResetInBackground(email,
					new RequestPasswordResetCallback() {
						@Override
						public void done(ParseException e) {
							HudHelper.hideLoadingMessage();
							if (e == null) {							
								Toast.makeText(RequestPasswordActivity.this,
										getApplicationContext().getString(R.string.toast_email_was_successfully_sent_with_reset),
										Toast.LENGTH_LONG).show();
								// On success the user goes back to the login screen, and this
								// screen is closed.
								Intent i = new Intent(RequestPasswordActivity.this,
										LoginActivity.class);
								startActivity(i);
								finish();
							} else {
								// The exception's details are not shown, and the screen stays open
								// for another attempt.
								Toast.makeText(
										RequestPasswordActivity.this,
										getApplicationContext().getString(R.string.toast_some_error_occur),
										Toast.LENGTH_LONG).show();
							}
						}
					});
		}
	}
	@Override
	public void onBackPressed() {
		// Only closes this screen, with no screen started in its place.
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
		// Dismissing here keeps a HUD from staying attached if the user leaves while a request is
		// pending.
		HudHelper.dismisIfNeed();
		// Logs 'app deactivate' App Event.
		AppEventsLogger.deactivateApp(this);
	}
	private void initialize(){
		etEmail = (EditText) findViewById(R.id.act_request_password_et_email);
	}
}
