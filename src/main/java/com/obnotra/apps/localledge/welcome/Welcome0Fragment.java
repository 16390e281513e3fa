/*
 * First welcome page, which offers Facebook sign-up through Parse, email sign-up, login, and a
 * link to the next pager page. Facebook login shows a loading HUD and asks for public_profile and
 * email. Its callback reports a cancel, sends a returning user straight to onLoginDone, or handles
 * a new user: it logs a registration event, stores a first-time screen-name flag, and fetches the
 * Graph profile to save the name and email on the Parse user before calling onLoginDone.
 * onLoginDone chooses the next screen from a first-open preference and the host intent's "Source"
 * extra, then finishes the host activity. The login result reaches Parse through onActivityResult.
 */
package com.obnotra.apps.localledge.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.HelpActivity;
import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.LoginActivity;
import com.obnotra.apps.localledge.MainActivity;
import com.obnotra.apps.localledge.NavigateActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.SignUpActivity;
import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Welcome0Fragment extends Fragment {
    private final String TAG = "Welcome0Fragment";
    private final String DefaultUnameValue = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_welcome0, container, false);
        Initialize(rootView);
        return rootView;
    }

    private void Initialize(View rootView) {
        LinearLayout llSignUpWithFacebook;
        Button btnSignUpWithEmail, btnLogIn;
        TextView tvLearnMore;

        llSignUpWithFacebook = (LinearLayout) rootView.findViewById(R.id.f_welcome0_ll_signup_with_facebook);
        btnSignUpWithEmail = (Button) rootView.findViewById(R.id.f_welcome0_btn_signup_with_email);
        btnLogIn = (Button) rootView.findViewById(R.id.f_welcome0_btn_login);
        tvLearnMore = (TextView) rootView.findViewById(R.id.f_welcome0_tv_learn_more);

        llSignUpWithFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity is captured when the button is tapped and is then used for the
                // HUD and the toasts in the callback.
                ParseFacebookLogin(getActivity());
            }
        });
        btnSignUpWithEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SignUpActivity.class);
                startActivity(i);
            }
        });

        btnLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), LoginActivity.class);
                startActivity(i);
            }
        });

        tvLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This relies on WelcomeActivity's static pager having been set by its setPager.
                // Page 1 is the second page.
                WelcomeActivity.mPager.setCurrentItem(1, true);
            }
        });
    }

    private void ParseFacebookLogin(Activity activity) {
        final Activity activity_fin = activity;
        // Show loading
        HudHelper.showLoadingWithMessage(activity_fin,
                activity_fin.getString(R.string.progress_login));

        // Passing the fragment sends the Facebook result to this fragment's onActivityResult,
        // which must forward it for this callback to run.
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this,
                Arrays.asList("public_profile", "email"), new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException err) {
                        try {
                            HudHelper.hideLoadingMessage();
                            // Every null user is reported as a cancel, whether or not err is set.
                            if (user == null) {
                                Log.e(TAG,
                                        "Uh oh. The user cancelled the Facebook login.");
                                Toast.makeText(activity_fin,
                                        R.string.toast_facebook_cancelled,
                                        Toast.LENGTH_LONG).show();

                            } else if (user.isNew()) {
                                Log.d("MyApp",
                                        "User signed up and logged in through Facebook!");

                                // Log Facebook NEW Register event.
                                AppEventsLogger
                                        .newLogger(getActivity())
                                        .logEvent(
                                                AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);

                                // The flag is stored before the profile is fetched. Navigation
                                // happens after the profile save; a failed save shows its error
                                // first.
                                callFirstTimeScreenName();
                                // The HUD was already hidden above, so the Graph request and the
                                // profile save run with no loading indicator shown.
                                getFacebookUserDetails(user);
                            } else {
                                Log.e(TAG,
                                        "User logged in through Facebook!");
                                // Returning users skip the profile fetch and the screen-name flag.
                                onLoginDone();
                            }
                        } catch (Exception ex) {
                            // An exception from this callback, including one from the navigation
                            // in onLoginDone, is only printed.
                            ex.printStackTrace();
                        }
                    }
                });
    }

    public void getFacebookUserDetails(final ParseUser user) {
        // Uses the access token that the Parse Facebook login just set.
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object,
                                            GraphResponse response) {
                        try {
                            // Without the profile (the request failed) login goes on unchanged;
                            // gender and email may be missing from it.
                            if (object == null) {
                                onLoginDone();
                                return;
                            }
                            // "name" is required: if it is missing, the JSONException is only
                            // printed and onLoginDone is not reached, so the screen stays as it
                            // is. Gender and email fall back to "".
                            String fbName = object.getString("name");
                            String fbGender = object.optString("gender");
                            String fbEmail = object.optString("email");
                            Log.d("getFacebookInfo", fbName);
                            Log.d("getFacebookInfo", fbGender);
                            Log.d("getFacebookInfo", fbEmail);

                            // An empty email means Facebook returned none, and then the user's
                            // existing email is left unchanged.
                            if (!fbEmail.equals(""))
                                user.setEmail(fbEmail);
                            user.put("shownName", fbName);
                            user.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        Log.e("getFacebookInfo",
                                                "get Facebook Info done");
                                        // isLogedFacebookAccount is set only after a successful
                                        // save.
                                        onLoginDone();

                                        AppUtil.getInstance().isLogedFacebookAccount = true; // set
                                        // true
                                        // for
                                        // this
                                        // user

                                    } else {
                                        Log.e("getFacebookInfo",
                                                "get Facebook Info error:"
                                                        + e.getLocalizedMessage());
                                        Toast.makeText(getActivity(), e.getLocalizedMessage(),
                                                Toast.LENGTH_LONG).show();
                                        // A failed save still continues the login after the error
                                        // toast.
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
        // The request also asks for the large picture, although this callback reads only name,
        // gender and email.
        parameters.putString("fields", "gender,name,email,picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void callFirstTimeScreenName() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Written only for newly signed-up users, in the same preference file that
        // getFirstTimeReference reads but under a different key.
        editor.putBoolean("isFirstTimeScreenName", true);
        editor.commit();
    }

    private void onLoginDone() {
        HudHelper.hideLoadingMessage();

        Intent intent = null;
        // The first-open flag defaults to true when it is not stored, so a fresh install goes to
        // HelpActivity. This class never writes that flag.
        if (getFirstTimeReference())
            intent = new Intent(getActivity(), HelpActivity.class);
        else {
            // Check come from link
            String source = getActivity().getIntent().getStringExtra("Source");
            // When the host was launched from NavigateActivity, the host intent's ledgeId is
            // passed to the ledge details screen, and Source is rewritten to LoginActivity's name.
            if (source != null
                    && source.equals(NavigateActivity.class.getSimpleName())) {
                intent = new Intent(getActivity(),
                        LedgeDetailsActivity.class);

                String ledgeId = getActivity().getIntent().getStringExtra(
                        "ledgeId");
                intent.putExtra("ledgeId", ledgeId);
                intent.putExtra("Source", LoginActivity.class.getSimpleName()); // set
                // source
                // is
                // Login
            } else
                intent = new Intent(getActivity(), MainActivity.class);
        }

        startActivity(intent);
        // Finishing the host removes the welcome screens, so Back does not return to them.
        getActivity().finish();
    }

    protected boolean getFirstTimeReference() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(
                getString(R.string.is_first_opent_app), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("FacebookRegister", "RequestCode:" + requestCode + " -ResultCode:"
                + resultCode + " -data:" + data);
        // Without this forwarding, the LogInCallback in ParseFacebookLogin never runs.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }
}
