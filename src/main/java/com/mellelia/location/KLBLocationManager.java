/*
 * Wraps Google Play services fused location so a single callback receives either coordinates or a
 * numeric error code. Callers make the one static instance with initializeManager, or with
 * createInstanceForTest to supply the activity. startLocation checks the fine-location permission,
 * stores the callback and starts a settings check. High-accuracy updates are requested on the main
 * looper only if that check succeeds, and each fix passes through handleLocationResult, which
 * rejects null and mock-provider fixes. stopLocation removes the updates and clears the clients
 * once removal completes, after which startLocation can run again. Every read and write of the
 * listener goes through the shared static lock.
 */
package com.mellelia.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KLBLocationManager {

    /**
     * Codes passed to onGetLocationFailure: 4 and 5 come from availability changes while updates
     * run, and 6 comes from a failed settings check before any update is requested.
     */
    private static final int ERR_PERMISSION_NOT_GRANTED = 1;
    private static final int ERR_LOCATION_IS_NULL = 2;
    private static final int ERR_FAKE_LOCATION = 3;
    private static final int ERR_LOCATION_FAILED_DATA_AVAILABLE = 4;
    private static final int ERR_LOCATION_FAILED_DATA_UNAVAILABLE = 5;
    private static final int ERR_FAILED_CHECK_SETTINGS = 6;

    /**
     * Implemented by the caller. Because updates repeat, one start can bring many calls, each
     * either a latitude/longitude pair in degrees read from Location or one ERR_ code.
     */
    public interface KLBLocationManagerCallback
    {
        void onGetLocationSuccess(double lat, double lon);
        void onGetLocationFailure(int error);
    }

    /**
     * Null until initializeManager or createInstanceForTest runs and again after finalizeManager;
     * startLocation and stopLocation return at once while it is null.
     */
    private static KLBLocationManager instance = null;
    /**
     * The activity builds the Play services clients and scopes every Task listener; context holds
     * its application context and is used here only for the permission check.
     */
    private static Activity activity = null;
    private static Context context = null;
    /**
     * Set in startLocationInternal and cleared only when removal completes in
     * stopLocationInternal; startLocation reads non-null as "already running".
     */
    private FusedLocationProviderClient mLocationClient = null;
    private SettingsClient mSettingsClient = null;
    private LocationRequest mLocationRequestHighAccuracy = null;
    private LocationCallback mLocationCallback = null;

    /**
     * Guards locationListener, which the calling thread writes and the Task and location callbacks
     * read. It is null until createInstance runs and is kept after finalizeManager, so callbacks
     * still pending then find it.
     */
    private static Lock mLock = null;
    private static KLBLocationManagerCallback locationListener = null;

    /**
     * The static context field is set here, so each new instance replaces it for the whole class.
     */
    private KLBLocationManager(Context activity_context)
    {
        context = activity_context;
    }

    public static void createInstanceForTest(Activity act)
    {
        if (null == instance)
        {
            instance = createInstance(act);
        }
    }

    /**
     * Falls back to Unity's current activity when no activity is passed. The lock is created here,
     * so it exists before any start call can touch the listener.
     */
    private static KLBLocationManager createInstance(Activity act)
    {
        if (null == act)
        {
            activity = UnityPlayer.currentActivity;
        }
        else
        {
            activity = act;
        }
        Context activity_context = activity.getApplicationContext();
        mLock = new ReentrantLock();
        return new KLBLocationManager(activity_context);
    }

    /**
     * Repeat calls keep the first instance; a call after finalizeManager builds a fresh instance
     * with a fresh lock.
     */
    public static void initializeManager()
    {
        if (null == instance)
        {
            instance = createInstance(null);
        }
    }

    /**
     * Clears the listener under the lock, which stays for callbacks still pending. Location updates
     * are not removed here, so call stopLocation first.
     */
    public static void finalizeManager()
    {
        mLock.lock();
        locationListener = null;
        mLock.unlock();

        context = null;
        activity = null;
        instance = null;
    }

    /**
     * Sends exactly one callback per fix: a null fix gives ERR_LOCATION_IS_NULL, a mock-provider
     * fix on API 18+ gives ERR_FAKE_LOCATION, and any other fix reports its coordinates. Below API
     * 18 mock fixes are reported as real. Nothing is sent once the listener has been cleared.
     */
    private void handleLocationResult(Location currentLocation)
    {
        if (null == currentLocation)
        {
            mLock.lock();
            if (null != locationListener)
            {
                locationListener.onGetLocationFailure(ERR_LOCATION_IS_NULL);
            }
            mLock.unlock();
        }
        else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (currentLocation.isFromMockProvider()))
        {//Detect fake GPS. param isFromMockProvider need API Level >= 18
            mLock.lock();
            if (null != locationListener)
            {
                locationListener.onGetLocationFailure(ERR_FAKE_LOCATION);
            }
            mLock.unlock();
        }
        else
        {
            mLock.lock();
            double lat = currentLocation.getLatitude();
            double lon = currentLocation.getLongitude();
            if (null != locationListener)
            {
                locationListener.onGetLocationSuccess(lat, lon);
            }
            mLock.unlock();
        }
    }

    public static void startLocation(KLBLocationManagerCallback callback)
    {
        if (null == instance)
        {
            return;
        }

        // The runtime check applies only on API 23+, and no check is made below that. A denial
        // goes to the argument directly because no listener has been stored yet.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)))
        {
            callback.onGetLocationFailure(ERR_PERMISSION_NOT_GRANTED);//fatal error, permission not granted.
            return;
        }

        // A second start while a client exists returns silently and keeps the first callback
        // instead of replacing it.
        if (null != instance.mLocationClient)
        {
            return;
        }

        // The listener is stored before any request starts, so the first Task or location callback
        // already finds it.
        mLock.lock();
        locationListener = callback;
        mLock.unlock();

        instance.startLocationInternal();
    }

    @SuppressLint("MissingPermission")
    private void startLocationInternal()
    {
        mLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        mSettingsClient = LocationServices.getSettingsClient(activity);

        // Asks for updates about every 5000 ms, and accepts them as often as every 1000 ms when
        // they become available sooner.
        mLocationRequestHighAccuracy = new LocationRequest();
        mLocationRequestHighAccuracy.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequestHighAccuracy.setInterval(5000);
        mLocationRequestHighAccuracy.setFastestInterval(1000);//request high accuracy location data

        // The settings check is built from the same request that will be sent, so a pass means the
        // device can serve that exact request.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequestHighAccuracy);

        // Built before the settings check because the success listener passes this object to
        // requestLocationUpdates.
        mLocationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                super.onLocationResult(locationResult);
                // A result can hold a batch of fixes; only the newest one is handled and earlier
                // ones are dropped.
                Location currentLocation = locationResult.getLastLocation();
                handleLocationResult(currentLocation);
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability)
            {
                // When availability turns on, the cached last location is fetched at once, so the
                // caller gets a value before the next periodic update.
                if (locationAvailability.isLocationAvailable())
                {
                    // Listeners added with the activity are removed when that activity stops.
                    mLocationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>()
                    {
                        @Override
                        public void onSuccess(Location location)
                        {
                            handleLocationResult(location);
                        }
                    }).addOnFailureListener(activity, new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {
                            mLock.lock();
                            if (null != locationListener)
                            {
                                locationListener.onGetLocationFailure(ERR_LOCATION_FAILED_DATA_AVAILABLE);
                            }
                            mLock.unlock();
                        }
                    });
                }
                else
                {
                    mLock.lock();
                    if (null != locationListener)
                    {
                        locationListener.onGetLocationFailure(ERR_LOCATION_FAILED_DATA_UNAVAILABLE);
                    }
                    mLock.unlock();
                }

            }
        };

        // Updates are requested only after the device's location settings satisfy the request. If
        // the check fails nothing is requested, but mLocationClient stays set, so startLocation
        // keeps returning early until stopLocation runs.
        mSettingsClient.checkLocationSettings(builder.build()).addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>()
        {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse)
            {
                mLocationClient.requestLocationUpdates(
                        mLocationRequestHighAccuracy,
                        mLocationCallback,
                        Looper.getMainLooper());
            }
        }).addOnFailureListener(activity,new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                ApiException apiException = (ApiException) e;
                int statusCode=apiException.getStatusCode();
                mLock.lock();
                if (null != locationListener)
                {
                    locationListener.onGetLocationFailure(ERR_FAILED_CHECK_SETTINGS);
                }
                mLock.unlock();
            }
        });
    }

    /**
     * Does nothing when the manager is not initialized or updates were never started.
     */
    public static void stopLocation()
    {
        if (null == instance)
        {
            return;
        }

        if (null == instance.mLocationClient)
        {
            return;
        }

        instance.stopLocationInternal();
    }

    /**
     * Fields are cleared only in the completion listener, which runs whether removal succeeds or
     * fails. Until then mLocationClient stays non-null and startLocation keeps returning early.
     */
    public void stopLocationInternal()
    {

        mLocationClient.removeLocationUpdates(mLocationCallback).addOnCompleteListener(activity,new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                mLock.lock();
                locationListener = null;
                mLock.unlock();

                mLocationRequestHighAccuracy = null;
                mLocationCallback = null;
                mSettingsClient = null;
                mLocationClient = null;
            }
        });
    }
}
