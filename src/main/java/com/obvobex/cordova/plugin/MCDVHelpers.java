/*
 * Static helpers for the Cordova bridge. The result senders wrap each payload type in a
 * PluginResult and share one private send step, which drops the result for a null context and sets
 * the keep-callback flag before sending. The other two helpers test strings passed from JavaScript
 * for emptiness and turn SDK vehicles into a JSON array.
 */
package com.obvobex.cordova.plugin;

import com.obvobex.sdk.MIBVehicle;

import java.util.Collection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

class MCDVHelpers {

    /**
     * Sends one result to the context. A null context, a channel that nobody registered, is sent
     * nothing. keepCallback keeps the context open for later results.
     */
    static void returnPluginResult(CallbackContext callbackContext, boolean keepCallback, PluginResult.Status status) {
        send(callbackContext, keepCallback, new PluginResult(status));
    }

    static void returnPluginResult(CallbackContext callbackContext, boolean keepCallback, PluginResult.Status status, JSONObject message) {
        send(callbackContext, keepCallback, new PluginResult(status, message));
    }

    static void returnPluginResult(CallbackContext callbackContext, boolean keepCallback, PluginResult.Status status, JSONArray message) {
        send(callbackContext, keepCallback, new PluginResult(status, message));
    }

    static void returnPluginResult(CallbackContext callbackContext, boolean keepCallback, PluginResult.Status status, String message) {
        send(callbackContext, keepCallback, new PluginResult(status, message));
    }

    static void returnPluginResult(CallbackContext callbackContext, boolean keepCallback, PluginResult.Status status, boolean message) {
        send(callbackContext, keepCallback, new PluginResult(status, message));
    }

    private static void send(CallbackContext callbackContext, boolean keepCallback, PluginResult result) {
        if (callbackContext == null) {
            return;
        }
        // The flag travels with this result, so it must be set before sending. When it is false,
        // Cordova closes the JavaScript callback after this result.
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    /**
     * An argument that JavaScript left empty: null, "" or the text "null" that a JavaScript null
     * becomes.
     */
    static boolean cdvArgsIsEmpty(String arg) {
        // The test is exact and case-sensitive, so "NULL" or " " count as non-empty.
        return arg == null || arg.isEmpty() || "null".equals(arg);
    }

    /**
     * Keeps the collection's iteration order. An empty collection gives "[]".
     */
    static JSONArray getVehicleJSONArray(Collection<MIBVehicle> vehicles) {
        JSONArray array = new JSONArray();
        for (MIBVehicle vehicle : vehicles) {
            array.put(vehicle.toJSON());
        }
        return array;
    }
}
