/*
 * A single LocationPluginManager is created on the first request, with this plugin as its
 * listener. It feeds onLocationChanged, which sends each location to the context saved by the most
 * recent getLastLocation.
 */
package org.apache.cordova.geolocation;

import android.location.Location;
import android.location.LocationListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Cordova feature "Geolocation": getLastLocation starts location updates from every enabled
 * provider and answers each location on the same context; StopLocation stops them.
 */
public class Geolocation extends CordovaPlugin implements LocationListener {

    private LocationPluginManager locationPluginManager;
    private CallbackContext locationCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("getLastLocation".equals(action)) {
            // Replaces any earlier context, so only the latest caller receives further locations.
            // The earlier context stays open but gets nothing more.
            locationCallbackContext = callbackContext;
            if (locationPluginManager == null) {
                locationPluginManager = new LocationPluginManager(cordova.getActivity(), this);
            }
            locationPluginManager.getLastLocation();
            return true;
        } else if ("StopLocation".equals(action)) {
            if (locationPluginManager != null) {
                locationPluginManager.StopLocation();
            }
            // Answers success even when no manager was ever created.
            callbackContext.success();
            return true;
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, locationPluginManager.LocationToJson(location));
        // Keeps the context open so that every later location reaches the same JavaScript
        // callback.
        result.setKeepCallback(true);
        locationCallbackContext.sendPluginResult(result);
    }
}
