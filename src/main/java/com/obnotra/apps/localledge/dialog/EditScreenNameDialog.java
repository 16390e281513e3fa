/*
 * Lets the signed-in user change the screen name stored under "shownName" on their Parse user.
 * initialize prefills the field with the current name and routes both buttons to onClick. OK runs
 * doEditShownName, which validates the text into the screenName field and calls
 * saveScreenNameToParse. Cancel only dismisses.
 */
package com.obnotra.apps.localledge.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.common.Helper;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class EditScreenNameDialog extends Dialog implements View.OnClickListener {

	private EditText etScreenName;
	private TextView btnOk;
	private TextView btnCancel;
	private ParseUser mCurrentUser;
	private EditText edtComment;
	String screenName;
	/**
	 * Created during field initialization, which runs after the Dialog super constructor, so
	 * getContext() is already set.
	 */
	private final ProgressDialog pDialog = new ProgressDialog(getContext());;

	public EditScreenNameDialog(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		setContentView(R.layout.dialog_edit_screen_name);
		initialize();

	}

	private void initialize() {
		this.etScreenName = (EditText) findViewById(R.id.dl_edit_screen_name_et_sn);
		try {
			// If this throws, mCurrentUser stays null, and saveScreenNameToParse calls methods on
			// it.
			mCurrentUser = ParseUser.getCurrentUser();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.etScreenName.setText(Helper.getShownName(mCurrentUser));
		btnOk = (TextView) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		btnCancel = (TextView) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOk:
			doEditShownName();
			break;
		case R.id.btnCancel:
			dismiss();
			break;
		default:
			break;
		}

	}

	/**
	 * A blank entry is saved as "No Name", a single character only shows a toast, and two or more
	 * characters are saved. For example, "  b" trims to "b" and is rejected.
	 */
	private void doEditShownName() {
		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		screenName = etScreenName.getText().toString().trim();
		if (screenName.length() == 0) {
			screenName = "No Name";
			saveScreenNameToParse();
		} else if (screenName.length() < 2) {
			Toast.makeText(getContext(), R.string.toast_screen_name_at_least, Toast.LENGTH_LONG).show();
		} else {
			saveScreenNameToParse();
		}
	}

	private void saveScreenNameToParse() {
		pDialog.setMessage(getContext().getString(R.string.status_loading));
		pDialog.show();
		mCurrentUser.put("shownName", screenName);
		mCurrentUser.saveInBackground(new SaveCallback() {
			// On failure the dialog stays open with the server's message, so the user can retry.
			public void done(ParseException e) {
				// The progress dialog is dismissed before either branch runs, so it never stays up
				// after the save returns.
				pDialog.dismiss();
				if (e == null) {
					Toast.makeText(getContext(), getContext().getString(R.string.toast_edit_shown_name_done), Toast.LENGTH_LONG).show();
					dismiss();
				} else {
					Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
