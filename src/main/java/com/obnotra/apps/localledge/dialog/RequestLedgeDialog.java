/*
 * Collects a free-text message and passes it to a caller-supplied OkClickListener when OK is
 * tapped. The dialog never dismisses itself on OK, so the listener decides when to close it.
 * Cancel uses the caller's click listener if one is given; otherwise it simply dismisses.
 */
package com.obnotra.apps.localledge.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnotra.apps.localledge.R;

public class RequestLedgeDialog extends Dialog {

	private EditText edtMessage;
	private TextView ok;
	private TextView cancel;
	private OkClickListener okClick;
	
	public RequestLedgeDialog(Context context, OkClickListener ok, View.OnClickListener cancel) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		setContentView(R.layout.dialog_request_ledge);
		
		// initialize must run before the listener setup below, because it assigns ok and cancel.
		initialize();
		okClick = ok;
		
		if (cancel == null) {
			this.cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} else {
			this.cancel.setOnClickListener(cancel);
		}
		
		this.ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener, OK does nothing.
				if(okClick != null) {
					okClick.onOkClick(getMessage());
				}
			}
		});
	}
	
	private String getMessage(){
		// The text is returned untrimmed and may be empty.
		return edtMessage.getText().toString();
	}
	
	/**********INITIALIZE**************/
	private void initialize(){
		ok = (TextView) findViewById(R.id.drl_btn_ok);
		cancel = (TextView) findViewById(R.id.drl_btn_cancel);
		edtMessage = (EditText)findViewById(R.id.drl_edt_message);
	}
	
	public static interface OkClickListener{
		public void onOkClick(String message);
	}
}
