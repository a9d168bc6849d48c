/*
 * Tests the static KLBLocationManager API against Robolectric's ShadowLocationManager. Fixes reach
 * the callback as "lat,lon" and failures as "error n", collected in order in reports. setUp grants
 * fine location permission and initialises the manager, and tearDown stops, idles and finalises
 * it. Each start or stop is followed by idle before fixes are simulated, and fix() moves the main
 * looper clock forward so every fix is newer than the last.
 */
package com.mellelia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.mellelia.lovelive.allstars.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KLBLocationManagerTest {
    private Activity activity;
    private ShadowLocationManager locations;
    private final List<String> reports = new ArrayList<>();
    private final KLBLocationManager.KLBLocationManagerCallback callback = new KLBLocationManager.KLBLocationManagerCallback() {
        public void onGetLocationSuccess(double lat, double lon) { reports.add(lat + "," + lon); }
        public void onGetLocationFailure(int error) { reports.add("error " + error); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Granted by default; the second test denies it to reach the permission error.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        KLBLocationManager.initializeManager();
    }

    @After
    public void tearDown() {
        KLBLocationManager.stopLocation();
        idle();
        KLBLocationManager.finalizeManager();
    }

    @Test
    public void eachNewFixReachesTheCallbackAndAMockFixIsRefused() {
        KLBLocationManager.startLocation(callback);
        idle();
        locations.simulateLocation(fix(35.68, 139.76, false));
        locations.simulateLocation(fix(34.69, 135.50, false));
        locations.simulateLocation(fix(1, 2, true));
        idle();
        // 135.50 prints as "135.5" through double-to-string concatenation. The mock fix is
        // reported as error 3 instead of being delivered.
        assertEquals(List.of("35.68,139.76", "34.69,135.5", "error 3"), reports);
    }

    @Test
    public void missingPermissionLocationOffAndLostAvailabilityAreReported() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without permission the error is reported synchronously, with no idle needed.
        KLBLocationManager.startLocation(callback);
        assertEquals(List.of("error 1"), reports);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With location switched off, start reports error 6 once the looper runs.
        locations.setLocationEnabled(false);
        KLBLocationManager.startLocation(callback);
        idle();
        assertEquals("error 6", reports.get(1));

        KLBLocationManager.stopLocation();
        idle();
        locations.setLocationEnabled(true);
        KLBLocationManager.startLocation(callback);
        idle();
        // Disabling the GPS provider during updates is reported as error 5.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals("error 5", reports.get(2));
        // The last known location is set before the provider is re-enabled, and it is that fix
        // which reaches the callback.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(43.06, 141.35, false));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        assertEquals("43.06,141.35", reports.get(3));
    }

    @Test
    public void stopEndsTheUpdatesAndStartWorksAgainUntilFinalize() {
        KLBLocationManager.startLocation(callback);
        idle();
        KLBLocationManager.stopLocation();
        idle();
        // After stop and idle, a fix produces no report.
        locations.simulateLocation(fix(35.68, 139.76, false));
        idle();
        assertTrue(reports.isEmpty());

        KLBLocationManager.startLocation(callback);
        idle();
        locations.simulateLocation(fix(26.21, 127.68, false));
        idle();
        assertEquals(List.of("26.21,127.68"), reports);

        // Finalized while the removal is still pending.
        KLBLocationManager.stopLocation();
        KLBLocationManager.finalizeManager();
        idle();
        // After finalize, start registers no listener, so the manager has to be recreated before
        // tearDown.
        KLBLocationManager.startLocation(callback);
        idle();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        KLBLocationManager.createInstanceForTest(activity); // for tearDown's finalize
    }

    private static Location fix(double lat, double lon, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setMock(mock);
        // Updates were asked for every 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Stamped after the clock advance, so both wall time and elapsed time are later than the
        // previous fix's.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Runs every task queued on the main looper, where registration, removal and delivery of
     * updates take effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
