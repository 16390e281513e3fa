/*
 * Lets a user set the screen name stored under "shownName" on the current Parse user, then opens
 * MainActivity. The constructor inflates the layout and calls initialize, which prefills the field
 * and wires the OK button to doEditShownName. That method validates the text and hands it to
 * saveScreenNameToParse through the screenName field. After the background save succeeds, the
 * dialog records in shared preferences that the first-time prompt is finished, then closes.
 */
package com.obnotra.apps.localledge.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnotra.apps.localledge.MainActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.common.Helper;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class CreateScreenNameDialog extends Dialog{
	private EditText etScreenName;
	private Button btnOk;
	private ParseUser mCurrentUser;
	/**
	 * Kept so the success callback can start MainActivity from the context the dialog was built
	 * with.
	 */
	private Context context;
	String screenName;
	/**
	 * Field initializers run after the Dialog super constructor returns, so getContext() already
	 * has a value here.
	 */
	private final ProgressDialog pDialog =  new ProgressDialog(getContext());;
	public CreateScreenNameDialog(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		setContentView(R.layout.dialog_create_screen_name);
		this.context=context;
		initialize();
		
	}
	
	private void initialize(){
		this.etScreenName = (EditText)findViewById(R.id.dl_create_screen_name_et_sn);
		try {
			// If this throws, mCurrentUser stays null and the later put and save calls depend on
			// it.
			mCurrentUser = ParseUser.getCurrentUser();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.etScreenName.setText(Helper.getShownName(mCurrentUser));
		btnOk =(Button) findViewById(R.id.dl_create_screen_name_btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doEditShownName();
				
			}
		});
	}
	
	/**
	 * The keyboard is hidden first so the toast or progress dialog is not covered. An empty entry
	 * is saved as "No Name", one character shows a toast and nothing is saved, and two or more are
	 * saved; for example " a " trims to "a" and only shows the toast.
	 */
	private void doEditShownName(){
		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		screenName = etScreenName.getText().toString().trim();
		if (screenName.length() == 0) {
			screenName = "No Name";
			saveScreenNameToParse();
		} else if (screenName.length() < 2) {
			Toast.makeText(getContext(),R.string.toast_screen_name_at_least,Toast.LENGTH_LONG).show();
		} else {
			saveScreenNameToParse();
		}
	}
	
	private void saveScreenNameToParse() {
		pDialog.setMessage(getStringRs(R.string.status_loading));
		pDialog.show();
		mCurrentUser.put("shownName", screenName);
		mCurrentUser.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				if (e == null) {
					// Hiding OK blocks a second tap in the moment before the dialog closes.
					btnOk.setVisibility(View.INVISIBLE);
					pDialog.dismiss();
					Toast.makeText(CreateScreenNameDialog.this.getContext(),R.string.toast_create_screen_name_done,Toast.LENGTH_LONG).show();
					saveFirstTimeScreenName();
					dismiss();
					Intent i = new Intent(context,MainActivity.class);
					context.startActivity(i);
				} else {
					pDialog.dismiss();
					// On failure the dialog stays open and shows the server's message.
					Toast.makeText(CreateScreenNameDialog.this.getContext(),e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	private String getStringRs(int id) {
		return CreateScreenNameDialog.this.getContext().getResources().getString(id);
	}
	/**
	 * Writes false under "isFirstTimeScreenName" in the app's preference file. commit writes
	 * synchronously before MainActivity is started.
	 */
	private void saveFirstTimeScreenName(){
		SharedPreferences sharedPref = CreateScreenNameDialog.this.getContext().getSharedPreferences(CreateScreenNameDialog.this.getContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("isFirstTimeScreenName", false);
		editor.commit();
	}

}
