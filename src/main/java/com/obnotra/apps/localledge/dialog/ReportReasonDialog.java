/*
 * Lists nine report reasons for a user. Tapping row n opens a user-type ReportDialog with reason
 * code n for the stored ledge and user. That code must match the switch in
 * ReportDialog.checkReportType. Back and cancel only close this dialog. This dialog is not closed
 * when a reason is picked, so it stays underneath the report form. When UserProfileDialog opens
 * it, the dialog is kept in LedgeDetailsActivity.reportReasonDialog, and ReportDialog dismisses it
 * there after the report is sent.
 */
package com.obnotra.apps.localledge.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.objects.Ledge;
import com.parse.ParseUser;

public class ReportReasonDialog extends Dialog {
	/**
	 * The row number is the reason code passed on, so reordering these rows or their ids changes
	 * which reason is reported.
	 */
	RelativeLayout rlReason1;
	RelativeLayout rlReason2;
	RelativeLayout rlReason3;
	RelativeLayout rlReason4;
	RelativeLayout rlReason5;
	RelativeLayout rlReason6;
	RelativeLayout rlReason7;
	RelativeLayout rlReason8;
	RelativeLayout rlReason9;
	ImageView ivBack;
	TextView tvCancel;
	Context context;
	/**
	 * Forwarded unchanged to ReportDialog and then to Report.doReportUser, together with user.
	 */
	Ledge ledge;
	ParseUser user;

	public ReportReasonDialog(Context context, Ledge ledge, ParseUser user) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		// The layout is set before initialize so the row lookups find their views.
		setContentView(R.layout.d_report_reason);
		
		this.context = context;
		this.ledge = ledge;
		this.user = user;
		initialize();
	}
	
	private void initialize() {
		/*************Find view********************/
		rlReason1 = (RelativeLayout) findViewById(R.id.d_report_rl_reason_1);
		rlReason2 = (RelativeLayout) findViewById(R.id.d_report_rl_reason_2);
		rlReason3 = (RelativeLayout) findViewById(R.id.d_report_rl_reason_3);
		rlReason4 = (RelativeLayout) findViewById(R.id.d_report_rl_reason_4);
		rlReason5 = (RelativeLayout) findViewById(R.id.d_report_rl_reason_5);
		rlReason6 = (RelativeLayout) findViewById(R.id.d_report_rl_reason_6);
		rlReason7 = (RelativeLayout) findViewById(R.id.d_report_rl_reason_7);
		rlReason8 = (RelativeLayout) findViewById(R.id.d_report_rl_reason_8);
		rlReason9 = (RelativeLayout) findViewById(R.id.d_report_rl_reason_9);
		ivBack = (ImageView) findViewById(R.id.d_report_iv_back);
		tvCancel = (TextView) findViewById(R.id.d_report_tv_cancel);
		/*************Set Listener********************/
		rlReason1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callReportDialog(1);
			}
		});
		
		rlReason2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callReportDialog(2);
			}
		});
		
		rlReason3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callReportDialog(3);
			}
		});
		
		rlReason4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callReportDialog(4);
			}
		});
		
		rlReason5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callReportDialog(5);
			}
		});
		
		rlReason6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callReportDialog(6);
			}
		});
		
		rlReason7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callReportDialog(7);
			}
		});
		
		rlReason8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callReportDialog(8);
			}
		});
		
		rlReason9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callReportDialog(9);
			}
		});
		
		// Back and cancel behave the same: they close this dialog without sending a report.
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
	}
	
	/**
	 * A new ReportDialog is built on every tap, so tapping again opens a second form on top.
	 */
	private void callReportDialog(int reportedReason) {
		ReportDialog reportDialog = new ReportDialog(getContext(),
				ReportDialog.TYPE_REPORT_USER, ledge, user, reportedReason);
		reportDialog.show();
	}
}
