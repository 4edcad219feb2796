/*
 * Drives the Geolocation plugin against Robolectric's shadow LocationManager with only GPS
 * enabled. Two injected locations must both reach the context of getLastLocation, the second with
 * its own values and the keep-callback flag. After StopLocation, a third location must not be
 * delivered.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class GeolocationTest extends AppTestBase {

    private static Location location(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void locationsReachTheContextUntilStopped() throws Exception {
        LocationManager manager = (LocationManager) app.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Leaves GPS as the only enabled provider the plugin can register with, so the result
        // count matches the number of simulated fixes.
        shadowOf(manager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        Recorder locations = exec("Geolocation", "getLastLocation");
        shadowOf(manager).simulateLocation(location(48.85, 2.35, 5));
        // Runs the queued main-looper work so the listener callback has fired before the results
        // are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(manager).simulateLocation(location(43.3, 5.37, 12));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, locations.results.size());
        // The last result, which here is the second location.
        JSONObject second = locations.json();
        assertEquals(43.3, second.getDouble("latitude"), 1e-9);
        assertEquals(5.37, second.getDouble("longitude"), 1e-9);
        assertEquals(12, second.getDouble("accuracy"), 1e-6);
        assertTrue(locations.last().getKeepCallback());

        assertTrue(exec("Geolocation", "StopLocation").ok());
        shadowOf(manager).simulateLocation(location(0, 0, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Still two, because after StopLocation the third fix reaches no listener.
        assertEquals(2, locations.results.size());
    }
}
