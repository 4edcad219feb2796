package org.apache.cordova;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The JavaScript side of a call: records every result that the plugin sends. */
public class Recorder extends CallbackContext {

    public final List<PluginResult> results = new CopyOnWriteArrayList<>();

    public Recorder() {
        super("test", null);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        results.add(result);
    }

    /** The n-th result (from 1), waited for up to 10 s. */
    public PluginResult get(int n) throws InterruptedException {
        for (int i = 0; i < 200 && results.size() < n; i++) {
            Thread.sleep(50);
        }
        assertTrue("result " + n + " of " + results, results.size() >= n);
        return results.get(n - 1);
    }

    public PluginResult last() throws InterruptedException {
        return get(Math.max(1, results.size()));
    }

    public String message() throws InterruptedException {
        return last().getMessage();
    }

    /** The message as JavaScript reads it: a string, a boolean, a number, or null. */
    public Object value() throws InterruptedException, JSONException {
        return last().getMessageType() == PluginResult.MESSAGE_TYPE_NULL ? null : new JSONArray("[" + message() + "]").opt(0);
    }

    public JSONObject json() throws InterruptedException, JSONException {
        return new JSONObject(message());
    }

    public boolean ok() throws InterruptedException {
        return last().getStatus() == PluginResult.Status.OK.ordinal();
    }
}
