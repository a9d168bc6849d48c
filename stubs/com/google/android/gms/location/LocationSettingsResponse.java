/*
 * Stand-in for Google Play services' location settings answer (absent here).
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
