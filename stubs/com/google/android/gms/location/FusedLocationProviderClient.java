/*
 * Stand-in for Google Play services' fused location client (absent here): updates come from
 * android.location.LocationManager's GPS provider for high accuracy, else the network provider;
 * the provider being switched off or on is reported as availability.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
	private final LocationManager m_locationManager;
	private final Map<LocationCallback, LocationListener> m_listeners = new HashMap<LocationCallback, LocationListener>();
	private String m_provider = LocationManager.GPS_PROVIDER;

	FusedLocationProviderClient(Activity activity) {
		m_locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		m_provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(new LocationResult(location));
			}

			@Override
			public void onProviderEnabled(String provider) {
				callback.onLocationAvailability(new LocationAvailability(true));
			}

			@Override
			public void onProviderDisabled(String provider) {
				callback.onLocationAvailability(new LocationAvailability(false));
			}
		};
		try {
			m_locationManager.requestLocationUpdates(m_provider, request.interval, 0, listener, looper);
		} catch (SecurityException e) {
			return Task.forException(e);
		}
		m_listeners.put(callback, listener);
		return Task.forResult(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		LocationListener listener = m_listeners.remove(callback);
		if (listener != null) {
			m_locationManager.removeUpdates(listener);
		}
		return Task.forResult(null);
	}

	public Task<Location> getLastLocation() {
		try {
			return Task.forResult(m_locationManager.getLastKnownLocation(m_provider));
		} catch (SecurityException e) {
			return Task.forException(e);
		}
	}
}
