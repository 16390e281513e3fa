/*
 * Builds the report form for either a ledge or a user and sends the report through Report when OK
 * is tapped. The constructor inflates the layout and stores the targets. It then runs initialize
 * to bind views and listeners, and checkReportType to set the title and how the reason is shown.
 * On OK, onClick picks doReportLedge or doReportUser by reportType. Each passes a type string and
 * the trimmed comment, and its save callback shows a toast and dismisses. The user path also
 * closes dialogs held in static fields of LedgeDetailsActivity.
 */
package com.obnotra.apps.localledge.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.LedgeDetailsActivity;
import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.objects.Ledge;
import com.obnotra.apps.localledge.objects.Report;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class ReportDialog extends Dialog implements View.OnClickListener{
	
	/**
	 * reportType values: any value other than TYPE_REPORT_LEDGE is handled as a user report by
	 * both checkReportType and onClick.
	 */
	public static final int TYPE_REPORT_LEDGE = 0;
	public static final int TYPE_REPORT_USER = 1;
	
	private Context context;
	private int reportType;
	/**
	 * Reason code from ReportReasonDialog, expected 1 to 9; only read when reporting a user.
	 */
	private int reportedReason;
	private Ledge ledgeToBeReport;
	private ParseUser userToBeReport;
	
	private TextView tvTitle;
	private TextView tvReportReason;
	private TextView tvReporterName;
	private RadioGroup radioGroupReason;
	private RadioButton radio0;
	private RadioButton radio1;
	private EditText edtComment;
	private TextView btnOk;
	private TextView btnCancel;
	private ProgressBar progressBar;
	
	protected static final String TAG = "ReportDialog";
	
	/**
	 * Type string sent with a user report, set by checkReportType from reportedReason; codes
	 * outside 1 to 9 leave it unassigned.
	 */
	private String reportedType;
	
	//text watcher for comment box
	private TextWatcher inputTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			@SuppressWarnings("unused")
			String text = edtComment.getText().toString().trim();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};

	public ReportDialog(Context context, int reportType, Ledge ledgeToBeReport, ParseUser userToBeReport, int reportedReason) {
		// The layout must be set before initialize runs, or findViewById has no views to return.
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		setContentView(R.layout.d_report);
		
		this.context = context;
		this.reportType = reportType;
		this.ledgeToBeReport = ledgeToBeReport;
		this.userToBeReport = userToBeReport;
		this.reportedReason = reportedReason;
		
		// Order matters: initialize assigns tvTitle, radioGroupReason and tvReportReason, which
		// checkReportType then writes to.
		initialize();
		checkReportType();
	}
	
	/**
	 * For a ledge report only the title changes and the radio group stays visible for the user to
	 * choose. For a user report the radio group is hidden and the fixed reason is shown as text
	 * instead. For example, reportedReason 3 shows report_reason_3 and sets reportedType to
	 * "harassment".
	 */
	private void checkReportType() {
		if (reportType == TYPE_REPORT_LEDGE) {
			tvTitle.setText(getStringRs(R.string.dialog_report_ledge_title));
		} else {
			tvTitle.setText(getStringRs(R.string.dialog_report_user_title));
			radioGroupReason.setVisibility(View.GONE);
			
			tvReportReason.setVisibility(View.VISIBLE);
			switch (reportedReason) {
			case 1: 
				tvReportReason.setText(getStringRs(R.string.report_reason_1));
				reportedType = "spam";
				break;
			case 2: 
				tvReportReason.setText(getStringRs(R.string.report_reason_2));
				reportedType = "self_injury";
				break;
			case 3: 
				tvReportReason.setText(getStringRs(R.string.report_reason_3));
				reportedType = "harassment";
				break;
			case 4: 
				tvReportReason.setText(getStringRs(R.string.report_reason_4));
				reportedType = "sale_drug";
				break;
			case 5: 
				tvReportReason.setText(getStringRs(R.string.report_reason_5));
				reportedType = "pornography";
				break;
			case 6: 
				tvReportReason.setText(getStringRs(R.string.report_reason_6));
				reportedType = "violence";
				break;
			case 7: 
				tvReportReason.setText(getStringRs(R.string.report_reason_7));
				reportedType = "hate_speech";
				break;
			case 8: 
				tvReportReason.setText(getStringRs(R.string.report_reason_8));
				reportedType = "intellectual_property_violation";
				break;
			case 9: 
				tvReportReason.setText(getStringRs(R.string.report_reason_9));
				reportedType = "dont_like";
				break;
			// Any other code leaves tvReportReason with its layout text and reportedType
			// unassigned.
			default:
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// Only btnOk and btnCancel register this listener, in initialize.
		switch (v.getId()) {
		case R.id.btnOk:
			if (reportType == TYPE_REPORT_LEDGE) {
				doReportLedge();
			} else {
				doReportUser();
			}
			break;
			
		case R.id.btnCancel:
			dismiss();
			break;
		}
	}
	
	/**
	 * The type comes from the reason chosen earlier, not from the radio buttons. The ledge is
	 * passed along with the user.
	 */
	private void doReportUser(){
		String type = reportedType; 
		String comment = edtComment.getText().toString().trim();
		
		Report.doReportUser(userToBeReport, ledgeToBeReport, type, comment, new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					Toast.makeText(getContext(), 
							R.string.toast_reported,  Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getContext(), 
							R.string.toast_error_occur_when_trying_to_report_this_ledge,  Toast.LENGTH_LONG).show();
				}
				
				// This closes this dialog first, then the reason list, profile and message-option
				// dialogs held in LedgeDetailsActivity's static fields. An exception from any call
				// here is printed, and the dismiss calls after it in the block are skipped.
				try{
					dismiss();
					LedgeDetailsActivity.reportReasonDialog.dismiss();
					LedgeDetailsActivity.userProfileDialog.dismiss();
					LedgeDetailsActivity.messageOptionDialog.dismiss();
				}catch(Exception e2){e2.printStackTrace();}
			}
		});
	}
	
	private void doReportLedge(){
		// "scam" only when radio0 is checked; otherwise, including when neither button is checked,
		// "violate_tos".
		String type = radio0.isChecked() ? "scam" : "violate_tos"; 
		String comment = edtComment.getText().toString().trim();
		
		Report.doReportLedge(ledgeToBeReport, type, comment, new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if (e == null) {
					Toast.makeText(getContext(), 
							getContext().getString(R.string.toast_reported),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getContext(), 
							getContext().getText(R.string.toast_error_occur_when_trying_to_report_this_ledge),
							Toast.LENGTH_LONG).show();
				}
				// Dismisses on both success and failure, after the toast has been queued.
				dismiss();
			}
		});
	}
	
	
	/*********Common*************/
	private String getStringRs(int id) {
		// Resolves a string resource through the dialog's own context.
		return getContext().getResources().getString(id);
	}
	
	private void initialize(){
		tvTitle = (TextView) findViewById(R.id.dl_rp_title);
		tvReportReason = (TextView) findViewById(R.id.d_report_tv_reason);
		tvReporterName = (TextView) findViewById(R.id.dl_rp_reporter);
		radioGroupReason = (RadioGroup) findViewById(R.id.d_report_rg_reason);
		radio0 = (RadioButton) findViewById(R.id.radio0);
		radio1 =(RadioButton) findViewById(R.id.radio1);
		edtComment = (EditText) findViewById(R.id.dl_rp_edt_comment);
		edtComment.addTextChangedListener(inputTextWatcher);
		btnOk = (TextView) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		btnCancel = (TextView) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		// The label, a space, then the logged-in user's username; a current ParseUser must exist
		// when the dialog is built.
		tvReporterName.setText(context.getResources().getString(R.string.dl_rp_reporter) + " "+ ParseUser.getCurrentUser().getUsername());
	}
	
}
