package com.obnotra.apps.localledge.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.Toast;

import com.obnotra.apps.localledge.R;

/**
 * Shared progress dialog and simple alerts. A dialog needs a live Activity behind the context;
 * without one the loading dialog is skipped and the other dialogs become a Toast.
 */
public class HudHelper {
	private static ProgressDialog progressDialog;

	/** The Activity behind the context (it may be wrapped, e.g. by a Dialog's context), or null. */
	private static Activity findActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	private static boolean canShowDialog(Context context) {
		Activity activity = findActivity(context);
		return activity != null && !activity.isFinishing();
	}

	/** Modal, non-cancelable; replaces the one showing. */
	public static void showLoadingWithMessage(Context context, String message) {
		hideLoadingMessage();
		if (!canShowDialog(context)) {
			return;
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	/** Does nothing when no loading dialog shows. */
	public static void hideLoadingMessage() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	public static void dismisIfNeed() {
		hideLoadingMessage();
	}

	public static void showAlertWithMessage(String title, String message, Context context) {
		if (!canShowDialog(context)) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.g_btn_ok, null).show();
	}

	public static void showAlertWithMessageNoIcon(String title, String message, Context context) {
		showAlertWithMessageCallBack(title, message, context, null);
	}

	/** OK runs the listener. */
	public static void showAlertWithMessageCallBack(String title, String message, Context context,
			DialogInterface.OnClickListener okListener) {
		if (!canShowDialog(context)) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.g_btn_ok, okListener).show();
	}

	/** No just dismisses. */
	public static void showYesNoDialog(String title, String message, Context context,
			DialogInterface.OnClickListener yesListener) {
		showYesNoDialog(title, message, context, yesListener, null);
	}

	/** Yes runs yesListener, No runs noListener (a null one just dismisses). */
	public static void showYesNoDialog(String title, String message, Context context,
			DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		if (!canShowDialog(context)) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.g_btn_yes, yesListener)
				.setNegativeButton(R.string.g_btn_no, noListener).show();
	}
}
