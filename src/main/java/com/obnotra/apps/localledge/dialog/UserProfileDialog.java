/*
 * Shows a user's name for a ledge with report, kick and ban actions. Kick and ban are visible only
 * to the owner, and all three are hidden on the viewer's own profile. Report stores a new
 * ReportReasonDialog in LedgeDetailsActivity's static field so ReportDialog can close it later.
 * Kick and ban each open a ReasonBanKickDialog. Its OK button runs doKick or doBan with the typed
 * reason and closes the message-option dialog. doKick and doBan find the user's LedgeSubscriber
 * row for this ledge, then update it or create one. They dismiss this dialog from the save
 * callback.
 */
package com.obnotra.apps.localledge.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.common.Helper;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.obnotra.apps.localledge.objects.LedgeSubscriberRequest;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class UserProfileDialog extends Dialog{

	private TextView tvName;
	private TextView btnKick;
	private TextView btnBan;
	private LinearLayout btnReport;
	private TextView tvDate;
	private List<LedgeSubscriberRequest> listRequest;
	private Context context;
	private Ledge ledge;
	private ParseUser user;
	private Boolean isOwner;
	
	public UserProfileDialog(Context context, ParseUser user, Ledge ledge, boolean isOwner) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		setContentView(R.layout.dialog_user_profile);
		
		this.context = context;
		this.ledge = ledge;
		this.user = user;
		this.isOwner = isOwner;
		
		initialize();
	}
	
	private void initialize(){
		/************find view****************/
		tvName = (TextView) findViewById(R.id.dl_user_profile_tv_name);
		btnKick = (TextView)findViewById(R.id.dl_user_profile_btn_kick);
		btnBan = (TextView)findViewById(R.id.dl_user_profile_btn_ban);
		btnReport = (LinearLayout) findViewById(R.id.dl_user_profile_ll_report);
		
		/*************set listener************/
		btnReport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is kept in the static field so ReportDialog.doReportUser can dismiss
				// it once the report is sent.
				LedgeDetailsActivity.reportReasonDialog = 
						new ReportReasonDialog(getContext(), ledge, user);
				LedgeDetailsActivity.reportReasonDialog.show();
			}
		});
		
		btnKick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ReasonBanKickDialog dialog = new ReasonBanKickDialog(getContext(), 
						getContext().getResources().getString(R.string.dialog_kick_sure), 
						getContext().getResources().getString(R.string.dialog_ban_kick_title_kick));
				dialog.show();
				// This is set after show and replaces any earlier click listener on that button.
				dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// doKick only starts a background query, so both dialogs close before the
						// save finishes. This dialog dismisses itself later, from the save
						// callback.
						doKick(dialog.getReason());
						dialog.dismiss();
						LedgeDetailsActivity.messageOptionDialog.dismiss();
					}
				});
				
			}
		});
		
		btnBan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ReasonBanKickDialog dialog = new ReasonBanKickDialog(getContext(), 
						getContext().getResources().getString(R.string.dialog_ban_sure), 
						getContext().getResources().getString(R.string.dialog_ban_kick_title_ban));
				dialog.show();
				dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// As with kick, the ban is only started here and finishes in the
						// background.
						doBan(dialog.getReason());
						dialog.dismiss();
						LedgeDetailsActivity.messageOptionDialog.dismiss();
					}
				});
				
			}
		});
		
		/***************set value********************/
		tvName.setText(context.getResources().getString(R.string.pf_user_name) + ": " + Helper.getShownName(user));
		
		// INVISIBLE keeps the buttons' layout space, unlike the GONE used for the report row
		// below.
		if (isOwner) {
			btnKick.setVisibility(View.VISIBLE);
			btnBan.setVisibility(View.VISIBLE);
		} else {
			btnKick.setVisibility(View.INVISIBLE);
			btnBan.setVisibility(View.INVISIBLE);
		}
		
		// This runs after the owner check, so it overrides it: an owner viewing their own profile
		// also gets no kick or ban. It compares object ids and needs a logged-in user.
		if (user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
			btnReport.setVisibility(View.GONE);
			btnKick.setVisibility(View.INVISIBLE);
			btnBan.setVisibility(View.INVISIBLE);
		}
		
	}

	/**
	 * Kick and ban are hidden immediately so they cannot be tapped again while the query runs.
	 */
	private void doKick(final String reason){
		btnKick.setVisibility(View.INVISIBLE);
		btnBan.setVisibility(View.INVISIBLE);
		Log.i("SubscriberAdapter", "btn kick click trying to click person on index = ");

		// The query comes from LedgeSubscriber.createSubcriberStatus for this user and ledge. When
		// it returns several rows, only the first is updated.
		ParseQuery<LedgeSubscriber> query = LedgeSubscriber.createSubcriberStatus(user, ledge);
		query.findInBackground(new FindCallback<LedgeSubscriber>() {
			@Override
			public void done(List<LedgeSubscriber> ledgeSubs,ParseException e) {
				// Any exception thrown inside the callback is printed and goes no further.
				try {
					if (e == null) {
						if (ledgeSubs.size() != 0) {
							LedgeSubscriber l = ledgeSubs.get(0);
							l.setStatus(LedgeSubscriber.STATUS_KICK);
							l.put(LedgeSubscriber.REASON, reason);
							// Parse's saveEventually keeps the change queued for a later save if
							// it cannot be sent now. The callback shows any error, hides all three
							// actions, then dismisses.
							l.saveEventually(new SaveCallback() {
								public void done(ParseException e) {
									if (e != null) Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
									btnReport.setVisibility(View.INVISIBLE);
									btnKick.setVisibility(View.INVISIBLE);
									btnBan.setVisibility(View.INVISIBLE);
									dismiss();
								}
							});
						} else { 
							LedgeSubscriber lsb = new LedgeSubscriber();
							lsb.setStatus(LedgeSubscriber.STATUS_KICK);
							lsb.put(LedgeSubscriber.REASON, reason);
							lsb.setUser(user);
							lsb.setLedge(ledge);
							// A new row is saved with saveInBackground instead. Its callback
							// dismisses whether or not the save failed, showing the error first.
							lsb.saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException arg0) {
									if (arg0 != null) Toast.makeText(context, arg0.getLocalizedMessage(), Toast.LENGTH_LONG).show();
									btnReport.setVisibility(View.INVISIBLE);
									btnKick.setVisibility(View.INVISIBLE);
									btnBan.setVisibility(View.INVISIBLE);
									dismiss();
								}
							});
						}
					} else {
						// On a query failure only this toast appears, and the dialog stays open
						// with kick and ban already hidden.
						Toast.makeText(context,context.getText(R.string.toast_some_error_occur_when_getting_users_ledge_information), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e2) {e2.printStackTrace();}
			}
		});
	}

	/**
	 * Follows the same flow as doKick but writes STATUS_BAN. An existing row is saved with
	 * saveEventually and a new one with saveInBackground, and both callbacks dismiss after showing
	 * any error.
	 */
	private void doBan(final String reason) {
		btnKick.setVisibility(View.INVISIBLE);
		btnBan.setVisibility(View.INVISIBLE);
		ParseQuery<LedgeSubscriber> query = LedgeSubscriber.createSubcriberStatus(user, ledge);
		query.findInBackground(new FindCallback<LedgeSubscriber>() {
			public void done(List<LedgeSubscriber> ledgeSubs, ParseException e) {
				try {
					if (e == null) {
						if (ledgeSubs.size() != 0) {
							LedgeSubscriber l = ledgeSubs.get(0);
							l.setStatus(LedgeSubscriber.STATUS_BAN);
							l.put(LedgeSubscriber.REASON, reason);
							l.saveEventually(new SaveCallback() {
								public void done(ParseException e) {
									if (e != null) Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
									btnReport.setVisibility(View.INVISIBLE);
									btnKick.setVisibility(View.INVISIBLE);
									btnBan.setVisibility(View.INVISIBLE);
									dismiss();
								}
							});
						} else { 
							LedgeSubscriber lsb = new LedgeSubscriber();
							lsb.setStatus(LedgeSubscriber.STATUS_BAN);
							lsb.put(LedgeSubscriber.REASON, reason);
							lsb.setUser(user);
							lsb.setLedge(ledge);
							lsb.saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException arg0) {
									if (arg0 != null) Toast.makeText(context, arg0.getLocalizedMessage(), Toast.LENGTH_LONG).show();
									btnReport.setVisibility(View.INVISIBLE);
									btnKick.setVisibility(View.INVISIBLE);
									btnBan.setVisibility(View.INVISIBLE);
									dismiss();
								}
							});

						}
					} else {
						// The query failed: the user gets a toast, no row is written, and the
						// dialog stays open.
						Toast.makeText(context,
								getContext()
										.getString(
												R.string.toast_some_error_occur_when_getting_users_ledge_information),
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e2) {e2.printStackTrace();}
			}
		});
	}
}
