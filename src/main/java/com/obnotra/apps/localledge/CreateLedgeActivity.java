/*
 * Screen that collects a ledge's name, description, comma-separated tags, privacy level and range,
 * then saves it to Parse as a new Ledge at the device's current location. initialize wires the
 * views and buttons, and reuses the static setUpDistanceSeekBar, which other screens can share. A
 * TextWatcher restyles each finished tag in bold color while the user types. createLedge validates
 * the input, builds the object with its ACL and search fields, and saves it in the background. The
 * save callback hides the loading HUD and then either opens LedgeDetailsActivity or shows the
 * error.
 */
package com.obnotra.apps.localledge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.common.AppUtil;
import com.obnotra.apps.localledge.common.Helper;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.fragments.TheLedgeFragment;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.Notification;
import com.obnotra.apps.localledge.services.GPSTrackerService;
import com.facebook.appevents.AppEventsLogger;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class CreateLedgeActivity extends Activity {

	public static final String TAG_APP = CreateLedgeActivity.class
			.getSimpleName();
	private TextView btnCancel, btnCreate;

	private EditText edtLedgeName, edtDescription, edtLedgeTag;

	private ParseUser mCurrentUser;

	private ParseGeoPoint mCurrentLocation;

	private Spinner spinnerPrivacy;

	private List<String> searchAble;
	private List<String> mAccessList;
	private TextView tvDistance;

	private SeekBar distanceSeekBar;
	private GPSTrackerService mGPSTrackerService;
	private CheckBox cbLockDistance;

	float stepSize = 0.08f;
	private String thisTag = "CreateLedgeActivity";

	private TextWatcher inputTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Restyles the tag field only when the text changes in a way that finishes or unfinishes a
		// tag, and not on every keystroke.
		public void afterTextChanged(Editable s) {
			String edtS = edtLedgeTag.getText().toString();
			Log.i("afterTextChanged", "Text = " + edtS);

			// Reformat when a comma was just typed and the text differs from the last formatted
			// text, or when the last formatted text ended in a comma and has since shrunk. For
			// example, deleting the comma from "a,b," gives "a,b", which un-highlights "b".
			boolean needEdit = true;
			if (edtS.equals(lastText) || !edtS.endsWith(","))
				needEdit = false;
			if (lastText.endsWith(",")) {
				if (edtS.length() < lastText.length())
					needEdit = true;
			}
			if (needEdit) {

				String tag = edtLedgeTag.getText().toString();
				// lastText is recorded before setText, so the nested afterTextChanged that setText
				// fires sees identical text and returns without reformatting again.
				lastText = edtLedgeTag.getText().toString();
				if (tag.contains(",")) {
					// split drops trailing empty pieces, so "a,b," yields ["a","b"], and the
					// trailing comma is restored below.
					String[] tags = tag.split(",");

					// highlight every finished tag, leave the one being typed plain
					StringBuilder result = new StringBuilder();
					for (int i = 0; i < tags.length; i++) {
						String st;
						// The last piece stays plain only while it is still being typed. With
						// "a,b" the result is bold "a" followed by ",b"; with "a,b," both pieces
						// are bold.
						if (i == (tags.length - 1) && (!tag.endsWith(",")))
							st = tags[i];
						else
							st = "<b><font color=\"#AE447C\">" + tags[i]
									+ "</font></b>";
						result.append(st);
						if (i != (tags.length - 1))
							result.append(",");
					}
					if (tag.endsWith(","))
						result.append(",");
					// Rewriting the text moves the cursor to the start, so it is put back at the
					// end.
					edtLedgeTag.setText(Html.fromHtml(result.toString()));
					edtLedgeTag.setSelection(edtLedgeTag.getText().toString()
							.length());
				} else {
					lastText = edtLedgeTag.getText().toString();
					edtLedgeTag.setText(Html.fromHtml(tag));
					edtLedgeTag.setSelection(edtLedgeTag.getText().toString()
							.length());
				}
			}
		}

	};
	private String lastText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_create_ledge);

		initialize();

		mGPSTrackerService = new GPSTrackerService(this);
		mCurrentUser = ParseUser.getCurrentUser();
	}

	/**
	 * Runs on the Create button. It shows a toast and stops at the first empty required field, and
	 * shows the loading HUD only once the name and description are present.
	 */
	private void createLedge() {
		// check ledge name
		String ledgeName = edtLedgeName.getText().toString().trim();
		if (ledgeName.equals("")) {
			Toast.makeText(
					this,
					getApplicationContext().getString(
							R.string.toast_ledge_name_missing),
					Toast.LENGTH_SHORT).show();
		}
		// check ledge description
		else {
			final String description = edtDescription.getText().toString()
					.trim();
			if (description.equals("")) {
				Toast.makeText(
						this,
						getApplicationContext().getString(
								R.string.toast_ledge_description_missing),
						Toast.LENGTH_SHORT).show();
			} else {
				// go to create
				HudHelper.showLoadingWithMessage(this,
						getStringRes(R.string.progress_creating_ledge));
				String accessType;

				// The spinner positions map in order to Public, Protected and Private; any other
				// position falls through to Private.
				if (spinnerPrivacy.getSelectedItemPosition() == 0)
					accessType = "Public";
				else if (spinnerPrivacy.getSelectedItemPosition() == 1)
					accessType = "Protected";
				else
					accessType = "Private";

				// Splitting on "[,]+" treats runs of commas as a single separator, so "a,,b" gives
				// two keywords for the ledge's tag list.
				String[] tagsTokenArray = edtLedgeTag.getText().toString()
						.trim().split("[,]+");
				// The seek bar progress is stored directly as the range, in the same units as
				// Constants.MAXIMUM_RADIUS.
				float ledgeRange = distanceSeekBar.getProgress();

				Log.e(thisTag, "Ledge range: " + ledgeRange);

				Boolean isVisibleOutsideRange = true;

				// A checked lock-distance box makes the ledge hidden outside its range.
				if (cbLockDistance.isChecked()) {
					isVisibleOutsideRange = false;
				}

				final Ledge newLedge = new Ledge();

				// get current location
				if (mGPSTrackerService.canGetLocation()) {
					double latitude = mGPSTrackerService.getLatitude();
					double longitude = mGPSTrackerService.getLongitude();
					mCurrentLocation = new ParseGeoPoint(latitude, longitude);
				} else {
					// Without a location the save is abandoned, so the HUD shown above must be
					// hidden here, or it would stay on screen.
					mGPSTrackerService.showSettingsAlert();
					HudHelper.hideLoadingMessage();
					return;
				}

				// save the ledge

				newLedge.setLedgeName(ledgeName);
				newLedge.setLedgeDescription(description);
				newLedge.setLedgeAccessType(accessType);
				newLedge.setLedgeRange(ledgeRange);
				newLedge.setIsVisibleOutsideRange(isVisibleOutsideRange);

				newLedge.addTagKeywords(tagsTokenArray);
				try {
					newLedge.setLedgeLocation(mCurrentLocation);
				} catch (Exception e) {
					Log.e(thisTag,
							"Set Ledge location error: " + e.getLocalizedMessage());
					e.printStackTrace();
				}

				// save parse ledge-user relation
				newLedge.setLedgeOwner(mCurrentUser);

				// The searchable list holds the lowercased name plus each comma-separated tag,
				// lowercased and trimmed, so searches can match either one.
				searchAble = new ArrayList<String>();
				mAccessList = new ArrayList<String>();
				mAccessList.add(mCurrentUser.getObjectId());
				String[] tags = edtLedgeTag.getText().toString().split(",");
				searchAble.add(ledgeName.toLowerCase());
				for (String tag : tags) {
					searchAble.add(tag.toLowerCase().trim());
				}

				// Anyone can read the ledge, but only its creator can modify it.
				ParseACL acl = new ParseACL();
				acl.setPublicReadAccess(true);
				acl.setWriteAccess(mCurrentUser, true);

				newLedge.setACL(acl);
				newLedge.put("subscriberCount", 1);
				newLedge.put("joiningCount", 0);
				newLedge.put("ledgeSearchableName", ledgeName.toLowerCase());
				newLedge.put("searchable", searchAble);
				newLedge.put("status", 1);
				newLedge.put("countryCode", AppUtil.countryName.toLowerCase());
				// The city comes from the current user's Parse record and is copied only when it
				// is set and non-empty.
				String currentCity = ParseUser.getCurrentUser().getString(
						"city");
				// check current user city has been updated in parse or not
				if (currentCity != null && !currentCity.equals("")) {
					newLedge.put("cityName", currentCity);
				}
				// The callback runs after the save finishes; the HUD is hidden in both the success
				// and the failure branch.
				newLedge.saveInBackground(new SaveCallback() {

					@Override
					public void done(ParseException e) {
						HudHelper.hideLoadingMessage();
						if (e == null) {
							ledgeCreationIsSuccessful(newLedge);
						} else {
							ledgeCreationFailed(e);
						}
					}
				});
			}
		}
	}

	/**
	 * Reports the creation event, marks the result OK for the calling activity, and then replaces
	 * this screen with the new ledge's details.
	 */
	private void ledgeCreationIsSuccessful(Ledge newLedge) {

		AppEventsLogger.newLogger(this).logEvent(
				Constants.EVENT_NAME_CREATE_LEDGE);
		setResult(RESULT_OK);
		Toast.makeText(this, getStringRes(R.string.toast_create_ledge_done),
				Toast.LENGTH_SHORT).show();

		Intent intent = new Intent(CreateLedgeActivity.this,
				LedgeDetailsActivity.class);
		intent.putExtra("ledgeId", newLedge.getObjectId());
		intent.putExtra("ledgeName", newLedge.getLedgeName());
		// Passes the simple class name of Notification as the Source extra for
		// LedgeDetailsActivity.
		intent.putExtra("Source", Notification.class.getSimpleName());
		startActivity(intent);
		finish();

	}

	/**
	 * Appends the Parse error message directly after the localized failure text.
	 */
	private void ledgeCreationFailed(ParseException x) {
		String message = x.getMessage();

		Toast.makeText(this,
				getStringRes(R.string.toast_create_ledge_fail) + message,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
		// Dismisses a loading HUD that may still be showing when the screen is paused during a
		// save.
		HudHelper.dismisIfNeed();
	}

	private String getStringRes(int id) {
		return getResources().getString(id);
	}

	/**
	 * Binds every view, attaches the tag watcher, fills the privacy spinner through Helper, and
	 * routes Cancel to RESULT_CANCELED and Create to createLedge.
	 */
	protected void initialize() {

		edtLedgeName = (EditText) findViewById(R.id.act_create_ledge_et_ledge_name);
		edtDescription = (EditText) findViewById(R.id.act_create_ledge_et_ledge_description);
		btnCancel = (TextView) findViewById(R.id.act_create_ledge_btn_cancel);
		btnCreate = (TextView) findViewById(R.id.act_create_ledge_btn_create);
		cbLockDistance = (CheckBox) findViewById(R.id.act_create_ledge_cb_lock_distance);
		distanceSeekBar = (SeekBar) findViewById(R.id.act_create_ledge_distance_seek_bar);
		tvDistance = (TextView) findViewById(R.id.act_create_ledge_tv_distance);
		setUpDistanceSeekBar(distanceSeekBar, tvDistance);

		findViewById(R.id.act_create_ledge_btn_help).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						HudHelper.showAlertWithMessageNoIcon("", CreateLedgeActivity.this
								.getString(R.string.lock_distance_help), v
								.getContext());
					}
				});

		edtLedgeTag = (EditText) findViewById(R.id.act_create_ledge_et_ledge_tag);
		edtLedgeTag.addTextChangedListener(inputTextWatcher);
		spinnerPrivacy = (Spinner) findViewById(R.id.act_create_ledge_spinner_privacy);
		Helper myHelper = new Helper();
		myHelper.setPrivacySpinner(this, spinnerPrivacy);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		btnCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createLedge();
			}
		});
	}

	/**
	 * Static so that any screen can configure its own seek bar and label the same way; the label
	 * text is produced by TheLedgeFragment.updateDistanceSeekBarTv.
	 */
	public static void setUpDistanceSeekBar(final SeekBar distanceSeekBar,
			final TextView tvDistance) {

		distanceSeekBar.setMax(Constants.MAXIMUM_RADIUS);
		// Starting the progress at the maximum gives new ledges the widest range by default.
		distanceSeekBar.setProgress(Constants.MAXIMUM_RADIUS);

		distanceSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Refreshes the label on every change, whether it comes from the user or
						// from code.
						TheLedgeFragment.updateDistanceSeekBarTv(distanceSeekBar, tvDistance);
					}
				});

		// Called once here so the label shows the starting value before the user moves the bar.
		TheLedgeFragment.updateDistanceSeekBarTv(distanceSeekBar, tvDistance);
	}

}
