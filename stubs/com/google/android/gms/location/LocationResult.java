/*
 * Stand-in for Google Play services' location result (absent here): one new fix.
 */
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
	private final Location m_location;

	LocationResult(Location location) {
		m_location = location;
	}

	public Location getLastLocation() {
		return m_location;
	}
}
