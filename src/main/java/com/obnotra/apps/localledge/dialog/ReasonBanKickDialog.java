/*
 * Asks for a free-text reason under a caller-supplied title and question. Cancel dismisses the
 * dialog. The OK button has no handler here, so the caller attaches one through getOkButton and
 * reads the trimmed text with getReason. A text watcher greys out OK and makes it unclickable
 * while the field is empty.
 */
package com.obnotra.apps.localledge.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnotra.apps.localledge.R;

public class ReasonBanKickDialog extends Dialog {

	private TextView title;
	private TextView reason;
	private EditText edtReason;
	private TextView btnOk;
	private TextView btnCancel;

	public ReasonBanKickDialog(Context context, String title, String reason) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		setContentView(R.layout.dialog_ban_kick_reason);

		this.title = (TextView) findViewById(R.id.dl_bk_title);
		this.reason = (TextView) findViewById(R.id.dl_bk_reason_ques);
		this.edtReason = (EditText) findViewById(R.id.dl_bk_edt_reason);
		this.btnOk = (TextView) findViewById(R.id.dl_bk_btn_ok);
		this.btnCancel = (TextView) findViewById(R.id.dl_bk_btn_cancel);

		this.title.setText(title);
		this.reason.setText(reason);

		this.btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// inputTextWatcher is a field initializer, so it is already assigned before this
		// constructor body runs, even though it is declared further down.
		this.edtReason.addTextChangedListener(inputTextWatcher);
	}

	/**
	 * The caller must set the click listener, which usually dismisses the dialog after reading
	 * getReason.
	 */
	public TextView getOkButton() {
		return btnOk;
	}

	public String getReason() {
		return this.edtReason.getText().toString().trim();
	}

	/*
	 * ============================================================================ TEXTWATCHER
	 * ============================================================================
	 */

	private TextWatcher inputTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		// Runs only after an edit, so before the first keystroke OK keeps the state and background
		// the layout gives it.
		public void afterTextChanged(Editable s) {
			if (ReasonBanKickDialog.this.edtReason.getText().toString().equals("")) {
				btnOk.setClickable(false);
				btnOk.setBackgroundColor(Color.parseColor("#D3D6DB"));
			} else {
				btnOk.setClickable(true);
				btnOk.setBackgroundColor(Color.TRANSPARENT);
			}

		}
	};
}
