/*
 * Builds the About dialog's content in code from one centred TextView, with no layout resource.
 */
package com.obnotra.apps.localledge.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app name and version, both read from the PackageManager. Back or a tap outside closes
 * it.
 */
public class AboutDialog extends Dialog {

	public AboutDialog(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		PackageManager pm = context.getPackageManager();
		CharSequence appName = pm.getApplicationLabel(context.getApplicationInfo());
		// Stays empty if the package lookup fails, so the text then ends in "Version ".
		String version = "";
		try {
			version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView tvAbout = new TextView(context);
		// Converts 24 dp to pixels: at density 2.0 that is 48 px on each side.
		int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
		tvAbout.setPadding(padding, padding, padding, padding);
		tvAbout.setGravity(Gravity.CENTER);
		// The size is in sp, the default unit of setTextSize.
		tvAbout.setTextSize(18);
		tvAbout.setText(appName + "\nVersion " + version);
		setContentView(tvAbout);
		setCanceledOnTouchOutside(true);
	}
}
