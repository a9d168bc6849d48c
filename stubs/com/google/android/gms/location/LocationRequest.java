/*
 * Stand-in for Google Play services' location request (absent here).
 */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority;
	long interval;

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/**
	 * LocationManager has no fastest interval; updates come at most every interval.
	 */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}
}
