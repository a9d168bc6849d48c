/*
 * Stand-in for Google Play services' location availability (absent here).
 */
package com.google.android.gms.location;

public class LocationAvailability {
	private final boolean m_available;

	LocationAvailability(boolean available) {
		m_available = available;
	}

	public boolean isLocationAvailable() {
		return m_available;
	}
}
