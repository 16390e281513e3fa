/*
 * Routes an incoming intent to the ledge details screen, the main screen or the login screen.
 * onCreate reads a ledge id, a type and an optional access token, taken either from extras or from
 * a link. When a token is present and a user is logged in, it passes the token to the Parse cloud
 * function "processAccessCode", and only the exact reply "Grant access!" leads on to doNavigate.
 * doNavigate picks the target screen, forwards the values as extras and finishes this activity.
 * The values live in fields because the background callbacks read them after onCreate has
 * returned.
 */
package com.obnotra.apps.localledge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

public class NavigateActivity extends Activity {

	/**
	 * Manage this activity depend on the intent that other activity send over
	 * this activity
	 */

	private BroadcastReceiver mReceiver;
	/**
	 * Fields rather than locals so the anonymous callbacks can read them; accessToken starts as ""
	 * so the link branch can call equals on it without a null check.
	 */
	String ledgeID = "";
	String type = "";
	String accessToken = "";
	/**
	 * Markers used to cut the link: for a link ending in "?id=42&token=abc", ledgeID becomes "42"
	 * and accessToken becomes "abc".
	 */
	private static String idParam = "?id=";
	private static String tokenParam = "&token=";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("NavigateActivity", "Intent data:" + getIntent().getData());

		// Without a typeNavigate extra or a link, the ledge id and token come from the "id" and
		// "token" extras. With a link or the value "navigate", they come from the link or the
		// "ledgeId" extra. Any other value neither navigates nor finishes.
		if (getIntent().getStringExtra("typeNavigate") == null && getIntent().getData() == null) {
			// With no extras at all, both reads return null, so doNavigate sends a logged-in user
			// to MainActivity.
			if (getIntent().getExtras() == null) {
				ledgeID = getIntent().getStringExtra("ledgeId");
				type = getIntent().getStringExtra("type");
				doNavigate(ledgeID, type, accessToken);
			} else {
				// Get Intent
				Bundle extras = getIntent().getExtras();
				// Get Values...
				if (extras != null) {
					// Either value may be null if its key is absent; the null case of the token is
					// handled below.
					ledgeID = extras.getString("id");
					accessToken = extras.getString("token");
				} else {
					ledgeID = "";
					accessToken = "";
				}
				type = getIntent().getStringExtra("type");
				Log.v("Test", "ledgeId" + ledgeID);
				// A missing or empty token skips the cloud check entirely, and null is forwarded
				// as the token.
				if (accessToken == null || accessToken.equals("")) {
					doNavigate(ledgeID, type, null);
				} else {
					HashMap<String, Object> params = new HashMap<String, Object>();
					// The token cannot be checked without a user id, so the user is sent to login
					// and the ledge id is dropped.
					if (ParseUser.getCurrentUser() == null) {
						Intent i = new Intent(NavigateActivity.this,
								LoginActivity.class);
						startActivity(i);
						finish();
					} else {
						String userId = ParseUser.getCurrentUser()
								.getObjectId();
						params.put("userId", userId);
						params.put("token", accessToken);

						// Runs off the main thread; this activity stays open until the callback
						// finishes it.
						ParseCloud.callFunctionInBackground(
								"processAccessCode", params,
								new FunctionCallback<String>() {
									@Override
									public void done(String response, ParseException e) {
										if (e == null) {
											Log.v("response", response);
											// Any other successful reply is treated as a refusal
											// and leads to MainActivity.
											if (response.equals("Grant access!")) {
												doNavigate(ledgeID, type,
														accessToken);
											} else {
												Intent i = new Intent(
														NavigateActivity.this,
														MainActivity.class);
												startActivity(i);
												finish();
											}
										} else {
											Intent i;
											// On an error, the login state decides the fallback
											// screen, since the session may have ended meanwhile.
											if (ParseUser.getCurrentUser() != null) {
												i = new Intent(
														NavigateActivity.this,
														MainActivity.class);
											} else {
												i = new Intent(
														NavigateActivity.this,
														LoginActivity.class);
											}
											startActivity(i);
											Log.v("Log ", "" + e);
											finish();
										}
									}
								});

					}
				}
			}
		} else if(getIntent().getData() != null || getIntent().getStringExtra("typeNavigate").equals("navigate")) {
			// A typeNavigate of "navigate" with no link takes the id from the "ledgeId" extra.
			if (getIntent().getData() ==  null) {
				ledgeID = getIntent().getStringExtra("ledgeId");
				type = getIntent().getStringExtra("type");
			} else {
				// Parse the ledge id and the optional access token out of the link
				String link = getIntent().getData().toString();
				// Without the token marker, everything after "?id=" is the id.
				if (!link.contains(tokenParam)) {
					ledgeID = link
							.substring(link.indexOf(idParam)
									+ idParam.length());
				} else {
					ledgeID = link.substring(link.indexOf(idParam)
							+ idParam.length(), link.indexOf(tokenParam));
					accessToken = link.substring(link.indexOf(tokenParam)
							+ tokenParam.length());
				}
			}
			// Type always comes from the extra, even for links, overwriting the value read above.
			type = getIntent().getStringExtra("type");
			Log.v("Test", "ledgeId" + ledgeID);
			// In the extra-based path accessToken is still "", so these requests never reach the
			// cloud check.
			if (accessToken.equals("")) {
				doNavigate(ledgeID, type, null);
			} else {
				HashMap<String, Object> params = new HashMap<String, Object>();
				if (ParseUser.getCurrentUser() == null) {
					// login, then this ledge
					doNavigate(ledgeID, type, accessToken);
				} else {
					String userId = ParseUser.getCurrentUser()
							.getObjectId();
					params.put("userId", userId);
					params.put("token", accessToken);

					ParseCloud.callFunctionInBackground(
							"processAccessCode", params,
							new FunctionCallback<String>() {
								@Override
								public void done(String response, ParseException e) {
									if (e == null) {
										Log.v("response", response);
										if (response.equals("Grant access!")) {
											doNavigate(ledgeID, type,
													accessToken);
										} else {
											Intent i = new Intent(
													NavigateActivity.this,
													MainActivity.class);
											startActivity(i);
											finish();
										}
									} else {
										Intent i;
										if (ParseUser.getCurrentUser() != null) {
											i = new Intent(
													NavigateActivity.this,
													MainActivity.class);
										} else {
											i = new Intent(
													NavigateActivity.this,
													LoginActivity.class);
										}
										startActivity(i);
										Log.v("Log ", "" + e);
										finish();
									}
								}
							});

				}
			}
		}
	}

	/**
	 * Null and empty ids both lead to MainActivity; the ledge screen is chosen only for a
	 * non-empty id with a logged-in user.
	 */
	private void doNavigate(String ledgeID, String type, String accessToken) {
		Intent i;
		// Check whether a user is already logged in or not
		if (ParseUser.getCurrentUser() != null) {
			// a user is logged in
			if (ledgeID == null)
				i = new Intent(NavigateActivity.this, MainActivity.class);
			else if (ledgeID.equals(""))
				i = new Intent(NavigateActivity.this, MainActivity.class);
			else
				i = new Intent(NavigateActivity.this, LedgeDetailsActivity.class);
		} else {
			// no user is logged in
			i = new Intent(NavigateActivity.this, LoginActivity.class);
		}
		// Extras are attached whichever screen was chosen, so LoginActivity also receives the
		// ledge id and token, null values included.
		i.putExtra("Source", NavigateActivity.class.getSimpleName());
		i.putExtra("ledgeId", ledgeID);
		i.putExtra("accessToken", accessToken);
		i.putExtra("type", type);
		startActivity(i);
		// Finishing keeps this routing screen out of the back stack.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
