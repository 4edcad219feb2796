/*
 * Receives SDK events and looks up the plugin's context field for the event's channel at the
 * moment each event arrives. It builds a JSON payload and sends it through MCDVHelpers with
 * keepCallback true. A channel field that is null drops the event silently, because the helper
 * returns on a null context. Errors are folded into an OK payload, except refresh-keys failures,
 * which are sent with an ERROR status.
 */
package com.obvobex.cordova.plugin;

import android.util.Log;

import com.obvobex.sdk.MIBException;
import com.obvobex.sdk.MIBListener;
import com.obvobex.sdk.MIBLog;
import com.obvobex.sdk.MIBVehicle;
import com.obvobex.sdk.MIBVehicleTable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards each SDK event to the plugin's stored context for its channel, keeping the context open
 * for the next event. Vehicle events also hand the SDK's vehicle table to the plugin.
 */
class MCDVListener implements MIBListener {

    private static String TAG = "ObvoBexPlugin";
    /**
     * The plugin reference is kept rather than its contexts, so a context set or unset on the
     * plugin after construction applies to the next event.
     */
    private final MCDVPlugin plugin;

    MCDVListener(MCDVPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Used for events that carry nothing beyond the fact that they happened.
     */
    private static void ok(CallbackContext callbackContext) {
        MCDVHelpers.returnPluginResult(callbackContext, true, PluginResult.Status.OK);
    }

    private static void ok(CallbackContext callbackContext, JSONObject message) {
        MCDVHelpers.returnPluginResult(callbackContext, true, PluginResult.Status.OK, message);
    }

    /**
     * The vehicle, with the command and the error when the event has them.
     */
    private static JSONObject event(MIBVehicle vehicle, String command, JSONObject error) {
        JSONObject json = new JSONObject();
        try {
            json.put("vehicle", vehicle.toJSON());
            // putOpt skips null values, so "command" and "error" are left out rather than set to
            // JSON null. For example, a time-sync end with a null remapped error gives only
            // {"vehicle": …}.
            json.putOpt("command", command);
            json.putOpt("error", error);
        } catch (JSONException e) {
            Log.e(TAG, "MCDVListener: Json error", e);
        }
        return json;
    }

    private void vehicleEvent(CallbackContext callbackContext, MIBVehicle vehicle, MIBVehicleTable vehicles) {
        // The table is stored before the result is sent, so the plugin already holds the updated
        // table when JavaScript learns of the change.
        plugin.setMIBVehicleTable(vehicles);
        ok(callbackContext, vehicle.toJSON());
    }

    @Override
    public void onInitLibEnded() {
        ok(plugin._onInitLibEndedCallback);
    }

    @Override
    public void onInitializeUserEnded() {
        ok(plugin._onInitializeUserEndedCallback);
    }

    @Override
    public void onBleScanStatus(boolean started) {
        // Sends a bare boolean, so JavaScript receives true or false rather than an object.
        MCDVHelpers.returnPluginResult(plugin._onBleScanStatusCallback, true, PluginResult.Status.OK, started);
    }

    @Override
    public void onVehicleAdded(MIBVehicle vehicle, MIBVehicleTable vehicles) {
        vehicleEvent(plugin._onVehicleAddedCallback, vehicle, vehicles);
    }

    @Override
    public void onVehicleUpdated(MIBVehicle vehicle, MIBVehicleTable vehicles) {
        vehicleEvent(plugin._onVehicleUpdatedCallback, vehicle, vehicles);
    }

    @Override
    public void onVehicleRemoved(MIBVehicle vehicle, MIBVehicleTable vehicles) {
        vehicleEvent(plugin._onVehicleRemovedCallback, vehicle, vehicles);
    }

    @Override
    public void onVehicleTimeSynchronizing(MIBVehicle vehicle) {
        ok(plugin._onVehicleTimeSynchronizingCallback, vehicle.toJSON());
    }

    @Override
    public void onVehicleTimeSynchronizationEnded(MIBVehicle vehicle, MIBException error) {
        // This error goes through the plugin's remapping rather than MCDVError. The status stays
        // OK even on failure, so JavaScript must check the "error" key.
        ok(plugin._onVehicleTimeSynchronizationEndedCallback, event(vehicle, null, MCDVPlugin.remapTimeSynchronizationError(error)));
    }

    @Override
    public void onCommandSent(MIBVehicle vehicle, String command) {
        ok(plugin._onCommandSentCallback, event(vehicle, command, null));
    }

    @Override
    public void onCommandReadyToSent(MIBVehicle vehicle) {
        ok(plugin._onCommandReadyToSentCallback, vehicle.toJSON());
    }

    /**
     * As MCDVPlugin does for an unknown vehicle, an error comes as {"error": …} in an OK result.
     */
    @Override
    public void onCommandProcessed(MIBVehicle vehicle, String command, MIBException error) {
        // A null error leaves the key out, giving for example {"vehicle": …, "command": "cmd"}.
        ok(plugin._onCommandProcessedCallback, event(vehicle, command, error == null ? null : MCDVError.toJson(error)));
    }

    @Override
    public void onKeyTimeRangeExpired(MIBVehicle vehicle) {
        ok(plugin._onKeyTimeRangeExpiredCallback, vehicle.toJSON());
    }

    @Override
    public void onKeyTimeRangeAvailable(MIBVehicle vehicle) {
        ok(plugin._onKeyTimeRangeAvailableCallback, vehicle.toJSON());
    }

    @Override
    public void onTaInstalling() {
        ok(plugin._onTaInstallingCallback);
    }

    @Override
    public void onTaInstallationEnded() {
        ok(plugin._onTaInstallationEndedCallback);
    }

    @Override
    public void onTaReady() {
        ok(plugin._onTaReadyCallback);
    }

    @Override
    public void onRefreshKeys(MIBException error) {
        if (error == null) {
            ok(plugin._onRefreshKeyCallback);
        } else {
            // This is the only channel that reports failure as an ERROR status. keepCallback stays
            // true, so a later successful refresh still reaches the same context.
            MCDVHelpers.returnPluginResult(plugin._onRefreshKeyCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(error));
        }
    }

    @Override
    public void onPushReceived(JSONObject push) {
        // The push object is forwarded as it is, not wrapped in an event object.
        ok(plugin._onPushReceived, push);
    }

    @Override
    public void onLog(MIBLog.Level level, String tag, String message) {
        JSONObject json = new JSONObject();
        try {
            // put returns the object itself, so the chain builds one object. The level is the enum
            // constant's name, such as WARN or ERROR.
            json.put("level", level.name()).put("tag", tag).put("message", message);
        } catch (JSONException e) {
            Log.e(TAG, "onLog: Json error", e);
        }
        ok(plugin._onLogCallback, json);
    }
}
