/*
 * Wraps the platform LocationManager for a Cordova geolocation plugin. getLastLocation attaches
 * the listener given to the constructor to every enabled provider, and StopLocation detaches that
 * same listener. LocationToJson turns a received Location into a JSON object.
 */
package org.apache.cordova.geolocation;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class LocationPluginManager {

    private  String TAG ="LocationPluginManager";
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Activity activity;

    LocationPluginManager(Activity activity, LocationListener locationListener) {
        this.activity=activity;
        locationManager = (LocationManager) activity.getSystemService(
                Context.LOCATION_SERVICE);
        this.locationListener = locationListener;
    }

    void getLastLocation() {
        // The true argument returns only providers enabled at this moment, so a provider switched
        // on later gets no listener until this method runs again.
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {

            Log.d(TAG,"attach listener for "+provider);
             // Requests updates at most every 1000 ms, with a minimum distance of zero.
             locationManager.requestLocationUpdates(provider, 1000, 0,
                     locationListener);


        }
    }

    void StopLocation(){
        // Removes the listener from every provider in one call.
        locationManager.removeUpdates(locationListener);
    }
    JSONObject LocationToJson(Location location){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("longitude", location.getLongitude());
            jsonObject.put("latitude", location.getLatitude());
            jsonObject.put("accuracy", location.getAccuracy());
            jsonObject.put("altitude", location.getAltitude());
            jsonObject.put("bearing", location.getBearing());
            jsonObject.put("speed", location.getSpeed());
            // The test is strictly greater than O, so the two accuracy fields are added only from
            // API level 27 upward.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.O) {
                jsonObject.put("bearingAccuracyDegrees", location.getBearingAccuracyDegrees());
                jsonObject.put("speedAccuracyMetersPerSecond", location.getSpeedAccuracyMetersPerSecond());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
