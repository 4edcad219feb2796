// Stand-in for the MIB SDK (vendor SDK that drives a vehicle's Smart key and the MIB servers): written from
// MCDVPlugin's calls, not the vendor's code. See README.md.
package com.obvobex.sdk;

import android.content.Context;

import org.json.JSONObject;

/** A POST request to a MIB server; see MIBRequest. */
public abstract class MIBRequestPost extends MIBRequest {

    public MIBRequestPost(Context context, String url) {
        super("POST", url);
    }

    public void launch(JSONObject body, int maxRetry, long delay) {
        send(body, maxRetry, delay);
    }
}
