/*
 * Drives the sign-in screen: a typed user name or email with a password is checked against Parse
 * users, or a Facebook login is run through ParseFacebookUtils. Logins that succeed lead to
 * onLoginDone, which records the entered name and the remember-me choice in the app's shared
 * preferences file, then opens the help, ledge-details or main screen and closes this one.
 * initialize has to run after setContentView because it looks up the views and pre-fills the name
 * field from those same preferences. The loading indicator shown when an attempt starts is hidden
 * in the callback that ends it.
 */
package com.obnotra.apps.localledge;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.common.GoogleAnaTool;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.welcome.WelcomeActivity;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mobileapptracker.MobileAppTracker;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private EditText username;
	private EditText password;
	private CheckBox ckbRememberMe;

    private final String DefaultUnameValue = "";
    private final Boolean DefaultBooleanValue = false;

	private Toolbar toolbar;

    /**
     * Set up in onCreate and used in onResume to report each session, so onCreate must run first.
     */
    public MobileAppTracker mobileAppTracker = null;

    /**
     * Overwritten from preferences in initialize, kept in step with the checkbox by
     * onRememberCheckChange, and written back to preferences by onLoginDone.
     */
    Boolean bIsRememberme = true;

    public static final int FACEBOOK_AUTH_ACTIVITY_CODE = 32665;

    private static final int RC_SIGN_IN = 0;

    /* Client used to interact with Google APIs. */
    private GoogleApiClient mGoogleApiClient;

    private boolean isOnLoginGoogle;

    private static final int STATE_DEFAULT = 0;
    private static final int STATE_SIGN_IN = 1;
    private static final int STATE_IN_PROGRESS = 2;

    private static final int DIALOG_PLAY_SERVICES_ERROR = 0;

    private static final String SAVED_PROGRESS = "sign_in_progress";

    private PendingIntent mSignInIntent;

    /* Keep track of the sign-in state. */
    private int mSignInProgress;

    /* The SignInButton for Google+ */
    private SignInButton btnLoginGplus;

    //region Override and interface
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

        MobileAppTracker.init( getApplicationContext(), "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY" );
        mobileAppTracker = MobileAppTracker.getInstance();

        // Restores the sign-in progress that onSaveInstanceState stored, so it survives a rotation
        // or process restart; on a fresh start it keeps its default of zero.
        if (savedInstanceState != null) {
            mSignInProgress = savedInstanceState.getInt(SAVED_PROGRESS, STATE_DEFAULT);
        }

        isOnLoginGoogle = false;

        initialize();

        GoogleAnaTool.start(this);
        GoogleAnaTool.track("/Login");
	}

	/**
	 * The input is trimmed and lower-cased before use, so " Alice " and "alice" log in as the same
	 * name, while the password is used exactly as typed.
	 */
	public void btnLoginClick(View v) {
        String usernameOrEmail = username.getText().toString().trim().toLowerCase();
        String password = this.password.getText().toString();
        if (usernameOrEmail.equals("")) {
        	Toast.makeText(this, getString(R.string.toast_no_user_name_entered), Toast.LENGTH_SHORT).show();
		} else if(password.equals("")) {
        	Toast.makeText(this, getString(R.string.toast_no_password_entered), Toast.LENGTH_SHORT).show();
		} else {
            // The indicator stays up across the chained background calls and is hidden only by the
            // callback that ends the attempt.
            HudHelper.showLoadingWithMessage(this, getString(R.string.progress_login));
            if (usernameOrEmail.contains("@")) {
                loginWithEmail(usernameOrEmail, password);
            } else {
                loginWithUserName(usernameOrEmail, password);
            }
		}
	}

    /**
     * Finds the Parse user whose email matches and logs in with that user's name, because Parse
     * login takes a user name and not an email.
     */
    private void loginWithEmail(final String email, final String password) {
        ParseQuery<ParseUser> emailQuery = ParseUser.getQuery();
        emailQuery.whereEqualTo("email", email);
        emailQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, ParseException e) {
                if (e == null) {
                    if (list.size() > 0) {
                        Log.i("Login---", list.size() + " - " + list.get(0).toString() + " - " + list.get(0).getUsername());

                        // If more than one user matched, only the first is tried.
                        loginWithUserName(list.get(0).getUsername(), password);
                    } else {
                        HudHelper.hideLoadingMessage();
                        Toast.makeText(LoginActivity.this, R.string.wrong_email, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    HudHelper.hideLoadingMessage();
                    Log.e("Login---", e.getLocalizedMessage());
                    Toast.makeText(LoginActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Success hands over to onLoginDone, which hides the indicator; any error, whatever its cause,
     * shows the same invalid-credentials message.
     */
    private void loginWithUserName(String username, String password) {
        ParseUser.logInInBackground(username, password, new LogInCallback() {
            public void done(ParseUser user, ParseException err) {
                if (err == null)
                {
                    onLoginDone();
                }
                else
                {
                    HudHelper.hideLoadingMessage();
                    Toast.makeText(LoginActivity.this, getApplicationContext().getResources().getString(R.string.toast_invalid_login_credentials), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Records the login in preferences, then picks the next screen; the value recorded is the text
     * in the name field, which may be an email rather than the account name Parse resolved.
     */
    private void onLoginDone() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        String savedLogins = sharedPref.getString("login", "");
        // "login" holds a comma-joined list of names. With nothing stored yet, split gives one
        // empty entry, so "alice" is new and the list becomes ",alice"; on the next login the
        // split gives "" and "alice", a match is found, and the list is left as it is.
        String[] tags = savedLogins.split(",");
        String currentUserName = this.username.getText().toString().toLowerCase().trim();
        boolean isNew = true;
        for(String name : tags) {
            if (currentUserName.equals(name)) {
                isNew = false;
                break;
            }
        }
        SharedPreferences.Editor e = sharedPref.edit();
        // "loginnew" always holds the latest name, and initialize prefers it when pre-filling the
        // field.
        e.putString("loginnew", currentUserName);
        if (isNew == true)
        {
            String newString = savedLogins + "," + currentUserName;
            e.putString("login", newString);
        }

        e.putBoolean("bIsRememberme", bIsRememberme);
        // commit writes synchronously, so the values are stored before this screen finishes below.
        e.commit();

        HudHelper.hideLoadingMessage();

        boolean isFirstTime = getFirstTimeReference();

        Intent intent = null;
        // A first-run flag that has not been cleared sends the user to the help screen, whatever
        // screen opened this one.
        if (isFirstTime) {
            intent = new Intent(this, HelpActivity.class);
        } else {
            String source = getIntent().getStringExtra("Source");
            // When NavigateActivity opened this screen, the user is returned to the ledge they
            // came from by passing its ledgeId on, with this class named as the source.
            if (source != null && source.equals(NavigateActivity.class.getSimpleName())) {
                intent = new Intent(this, LedgeDetailsActivity.class);
                String ledgeId = getIntent().getStringExtra("ledgeId");
                intent.putExtra("ledgeId", ledgeId);
                intent.putExtra("Source", LoginActivity.class.getSimpleName());
            } else {
                intent = new Intent(this, MainActivity.class);
            }
        }
        startActivity(intent);
        // Finishing keeps the login screen out of the back stack once a login has succeeded.
        finish();
    }

    /**
     * Reads the first-run flag, treating a missing key as true, so a fresh install counts as a
     * first run.
     */
    protected boolean getFirstTimeReference() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(getString(R.string.is_first_opent_app), true);
    }

    public void forgetPassword(View v) {
		Log.i(getClass().getSimpleName(), "forgetPassword textview click");
		Intent i1 = new Intent(this, RequestPasswordActivity.class);
		startActivity(i1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the read in onCreate under the same key.
		outState.putInt(SAVED_PROGRESS, mSignInProgress);
	}

	@Override
	protected void onResume() {
        super.onResume();

		// activateApp here and deactivateApp in onPause bracket the time this screen is in the
		// foreground for Facebook app-event logging.
		AppEventsLogger.activateApp(this);
        mobileAppTracker.setReferralSources(this);
        mobileAppTracker.measureSession();

	}

	@Override
	protected void onPause() {
        super.onPause();
        // Asks HudHelper to close its loading indicator before the screen goes to the background.
        HudHelper.dismisIfNeed();
		AppEventsLogger.deactivateApp(this);
	}

	//endregion

	//region Private methods

	private void initialize() {
		Typeface face = Typeface.createFromAsset(getAssets(),
                "Roboto-Regular.ttf");

		username = (EditText) findViewById(R.id.act_login_et_username);
		username.setTypeface(face);

		password = (EditText) findViewById(R.id.act_login_et_password);
        password.setTypeface(face);

        LinearLayout llFacebookLogin = (LinearLayout)findViewById(R.id.act_login_ll_facebook_login);
		llFacebookLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ParseFacebookLogin(LoginActivity.this);
			}
		});

        ckbRememberMe = (CheckBox)findViewById(R.id.loginRemember);
        // The listener is attached before the setChecked calls below, so each change of checked
        // state they cause also updates bIsRememberme.
        ckbRememberMe.setOnCheckedChangeListener(onRememberCheckChange);
        ckbRememberMe.setTypeface(face);

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        String userName = sharedPref.getString("login", DefaultUnameValue);
        String usernew = sharedPref.getString("loginnew", DefaultUnameValue);
        // With no stored value, remember-me starts out off.
        bIsRememberme = sharedPref.getBoolean("bIsRememberme", DefaultBooleanValue);

        // Remember me is checked by default the first time the app is opened
        boolean isFirstTime = getFirstTimeReference();
        if(isFirstTime)
        {
            // If the box was unchecked, this change runs onRememberCheckChange and sets
            // bIsRememberme to true before it is tested below, so on a first run the box stays
            // checked and the name field is filled.
            ckbRememberMe.setChecked(true);
        }

        String[] tags = username.toString().split(",");
        List<String> days = new ArrayList<String>();
        for(int i=0; i<tags.length; i++)
        {
            days.add(tags[i]);
        }

        if (bIsRememberme)
        {
            ckbRememberMe.setChecked(true);
        }
        else
        {
            ckbRememberMe.setChecked(false);
        }

        // The last name used is preferred; with no "loginnew" value the stored "login" string is
        // shown instead, and with remember-me off the field is cleared.
        if (bIsRememberme) {
            if (usernew.equals(""))
                username.setText(userName);
            else
                username.setText(usernew);
        }
        else
        {
            username.setText("");
        }
    }

    /**
     * Sets the "isFirstTimeScreenName" flag; it is called only for a user newly created through
     * Facebook.
     */
    private void callFirstTimeScreenName() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isFirstTimeScreenName", true);
        editor.commit();
    }

    /**
     * Closes this screen and opens WelcomeActivity in its place.
     */
    public void actLogin_btnCancelClick(View view)
	{
        finish();

        Intent i = new Intent(this, WelcomeActivity.class);
        startActivity(i);
	}

    //region Facebook methods
	private void ParseFacebookLogin(final Activity activity)
	{
        HudHelper.showLoadingWithMessage(activity, activity.getString(R.string.progress_login));
        // Asks Facebook for the basic profile and the email address; getFacebookUserDetails later
        // copies the email into the Parse user.
        List<String> permissions = Arrays.asList("public_profile", "email");
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {
				// The indicator is hidden at once for all three outcomes below, including the
				// new-user branch, whose profile request then continues without it.
				HudHelper.hideLoadingMessage();

				// A null user, without an exception being checked, is treated as the user
				// cancelling.
				if (user == null) {
					Log.e(TAG, "Uh oh. The user cancelled the Facebook login.");
                    Toast.makeText(activity, R.string.toast_facebook_cancelled, Toast.LENGTH_LONG).show();
				} else if (user.isNew()) {
					Log.d("MyApp", "User signed up and logged in through Facebook!");
                    AppEventsLogger logger = AppEventsLogger.newLogger(LoginActivity.this);
                    logger.logEvent("fb_mobile_complete_registration");

                    callFirstTimeScreenName();

                    getFacebookUserDetails(user);
				} else {
					Log.e(TAG, "User logged in through Facebook!");
					onLoginDone();
				}

			}
		});
	}

	/**
	 * Copies the Facebook email and name into the Parse user (name as "shownName") and saves it,
	 * then runs onLoginDone; a save error is shown first. A missing name is just logged, and this
	 * screen stays open.
	 */
	public void getFacebookUserDetails(final ParseUser user) {

        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {

                        try {
                            // Without the profile (the request failed) login goes on unchanged;
                            // gender and email may be missing from it.
                            if (object == null) {
                                onLoginDone();
                                return;
                            }
                            // getString throws when "name" is absent, skipping the save and
                            // onLoginDone; optString returns an empty string for a missing gender
                            // or email instead.
                            String fbName = object.getString("name");
                            String fbGender = object.optString("gender");
                            String fbEmail = object.optString("email");

                            Log.d("getFacebookInfo", fbName);
                            Log.d("getFacebookInfo", fbGender);
                            Log.d("getFacebookInfo", fbEmail);

                            // An empty email leaves any email already on the Parse user unchanged.
                            if (!fbEmail.equals(""))
                                user.setEmail(fbEmail);
                            user.put("shownName", fbName);

                            user.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null)
                                    {
                                        Log.e("getFacebookInfo", "get Facebook Info done");
                                        onLoginDone();
                                        // The Facebook-account flag is set only when the save
                                        // succeeded; on a failed save the error is shown and
                                        // onLoginDone still runs.
                                        AppUtil.getInstance().isLogedFacebookAccount = true;
                                    }
                                    else
                                    {
                                        Log.e("getFacebookInfo", "get Facebook Info error:" + e.getLocalizedMessage());
                                        Toast.makeText(LoginActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                        onLoginDone();
                                    }

                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            Bundle parameters = new Bundle();
            // Selects the profile fields the Graph request returns; only name, gender and email
            // are read in the callback.
            parameters.putString("fields", "gender,name,email,picture.type(large)");
            request.setParameters(parameters);
            request.executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("FacebookRegister", "RequestCode:" + requestCode + " -ResultCode:" + resultCode + " -data:" + data);
        // Hands the result to ParseFacebookUtils, so the Facebook login started in
        // ParseFacebookLogin can finish and run its LogInCallback.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

	//endregion

    private CheckBox.OnCheckedChangeListener onRememberCheckChange = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Mirrors the checkbox into bIsRememberme, which is saved only when a login succeeds,
            // so unchecking without logging in changes nothing that is stored.
            if (isChecked)
            {
                bIsRememberme = true;
            }
            else
            {
                bIsRememberme = false;
            }
        }
          };

    //endregion

}
