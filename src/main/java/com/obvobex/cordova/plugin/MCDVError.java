/*
 * Turns a bridge error kind, or an SDK MIBException, into a JSON object for a JavaScript error
 * callback. Every public toJson overload builds a name and a message, then hands them to the
 * private two-argument overload, so each object carries the same two keys.
 */
package com.obvobex.cordova.plugin;

import android.util.Log;

import com.obvobex.sdk.MIBException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Errors of the Cordova bridge, sent to JavaScript as {"name": …, "message": …} like
 * MCDVPlugin.remapTimeSynchronizationError.
 */
class MCDVError {

    private static String TAG = "ObvoBexPlugin";

    enum TYPE {
        TA_INIT_ERROR("TA initialization error"),
        UNKNOWN_CDV_COMMAND("Unknown Cordova command"),
        UNKNOWN_VEHICLE("Unknown vehicle"),
        UNKNOWN_ENV("Unknown environment"),
        INIT_ERROR("Initialization error"),
        NOT_IMPLEMENTED("Not implemented"),
        JSON_ERROR("JSON error");

        private final String message;

        TYPE(String message) {
            this.message = message;
        }
    }

    static JSONObject toJson(TYPE type) {
        return toJson(type, null);
    }

    /**
     * The exception's message, when there is one, follows the type's own message.
     */
    static JSONObject toJson(TYPE type, Exception exception) {
        // For example, JSON_ERROR with an exception whose message is "bad" gives name "JSON_ERROR"
        // and message "JSON error: bad". An exception with a null message gives "JSON error:
        // null".
        return toJson(type.name(), exception == null ? type.message : type.message + ": " + exception.getMessage());
    }

    static JSONObject toJson(MIBException exception) {
        return toJson(exception.getName().name(), exception.getMessage());
    }

    private static JSONObject toJson(String name, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("message", message);
        } catch (JSONException e) {
            Log.e(TAG, "MCDVError.toJson", e);
        }
        return json;
    }
}
