// Stand-in for the MIB SDK (vendor SDK that drives a vehicle's Smart key and the MIB servers): written from
// MCDVPlugin's calls, not the vendor's code. See README.md.
package com.obvobex.sdk;

import android.content.Context;

/** A GET request to a MIB server; see MIBRequest. */
public abstract class MIBRequestGet extends MIBRequest {

    public MIBRequestGet(Context context, String url) {
        super("GET", url);
    }

    public void launch(int maxRetry, long delay) {
        send(null, maxRetry, delay);
    }
}
