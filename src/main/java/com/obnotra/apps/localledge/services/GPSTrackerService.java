package com.obnotra.apps.localledge.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.obnotra.apps.localledge.R;

/**
 * Takes a location once, when created: the last known GPS fix, else the last known network fix.
 * canGetLocation is true when one of them exists.
 */
public class GPSTrackerService {
	private final Context context;
	private Location location;

	public GPSTrackerService(Context context) {
		this.context = context;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	/** Asks the user to turn location on; Settings opens the location settings. */
	public void showSettingsAlert() {
		new AlertDialog.Builder(context)
				.setTitle(R.string.gps_settings_title)
				.setMessage(R.string.gps_settings_message)
				.setPositiveButton(R.string.gps_settings_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.g_btn_cancel, null).show();
	}
}
