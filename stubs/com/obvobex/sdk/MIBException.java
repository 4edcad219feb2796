// Stand-in for the MIB SDK (vendor SDK that drives a vehicle's Smart key and the MIB servers): written from
// MCDVPlugin's calls, not the vendor's code. See README.md.
package com.obvobex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** An SDK error: a name from {@link Name}, a message and an optional detail. */
public class MIBException extends Exception {

    public enum Name {
        NO_ERROR, BLE_CNX_ERROR, MIB_API_CONNECTION_ERROR, MIB_API_TIMEOUT_ERROR, MIB_API_ERROR,
        VEHICLE_TIME_SYNCHRO_KEY_REMOVED, VEHICLE_TIME_SYNCHRO_TIMEOUT, VEHICLE_TIME_SYNCHRO_ERROR,
        NOT_INITIALIZED, INVALID_ARGUMENT, BLE_DISABLED, TA_NOT_INSTALLED, VEHICLE_NOT_AT_PROXIMITY
    }

    private final Name name;
    private final String detail;

    public MIBException(Name name, String message, String detail) {
        super(message);
        this.name = name;
        this.detail = detail;
    }

    public Name getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name.name()).put("message", getMessage()).putOpt("detail", detail);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
