/*
 * Stand-in for Google Play services' location entry point (a device service, absent here); its
 * clients hand on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new FusedLocationProviderClient(activity);
	}

	public static SettingsClient getSettingsClient(Activity activity) {
		return new SettingsClient(activity);
	}
}
