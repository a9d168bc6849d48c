/*
 * Stand-in for Google Play services' settings client (absent here): the settings satisfy a
 * request while the device's location is on.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
	/**
	 * Play services' status code for settings the user could change.
	 */
	private static final int RESOLUTION_REQUIRED = 6;
	private final LocationManager m_locationManager;

	SettingsClient(Activity activity) {
		m_locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
		if (m_locationManager.isLocationEnabled()) {
			return Task.forResult(new LocationSettingsResponse());
		}
		return Task.forException(new ApiException(RESOLUTION_REQUIRED, "location is off"));
	}
}
