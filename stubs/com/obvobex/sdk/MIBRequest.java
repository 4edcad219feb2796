// Stand-in for the MIB SDK (vendor SDK that drives a vehicle's Smart key and the MIB servers): written from
// MCDVPlugin's calls, not the vendor's code. See README.md.
package com.obvobex.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON request to a MIB server on a worker thread, sent again up to maxRetry times, that ends in exactly
 * one of onResponse or onErrorResponse. It carries the token given to MIBManager.setMibFsUserToken.
 */
abstract class MIBRequest {

    private static final int TIMEOUT_MILLISECONDS = 10000;
    private final String method;
    private final String url;

    MIBRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    protected abstract void onResponse(JSONObject responseData);

    protected abstract void onErrorResponse(MIBException error);

    void send(JSONObject body, int maxRetry, long delay) {
        new Thread(() -> {
            MIBException error = null;
            for (int attempt = 0; attempt <= maxRetry; attempt++) {
                try {
                    if (attempt > 0) {
                        Thread.sleep(delay);
                    }
                    JSONObject response = request(body);
                    onResponse(response);
                    return;
                } catch (MIBException e) {
                    error = e;
                } catch (InterruptedException e) {
                    break;
                }
            }
            onErrorResponse(error);
        }, "MIBRequest").start();
    }

    private JSONObject request(JSONObject body) throws MIBException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(TIMEOUT_MILLISECONDS);
            try {
                connection.setRequestMethod(method);
            } catch (ProtocolException e) {
                // the JVM's HttpURLConnection knows no PATCH: it goes as POST with the usual override header
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-HTTP-Method-Override", method);
            }
            connection.setRequestProperty("Accept", "application/json");
            if (MIBManager.mibFsUserToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + MIBManager.mibFsUserToken);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status >= 400) {
                throw new MIBException(MIBException.Name.MIB_API_ERROR, "HTTP " + status, text);
            }
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (SocketTimeoutException e) {
            throw new MIBException(MIBException.Name.MIB_API_TIMEOUT_ERROR, "Timeout on " + url, e.getMessage());
        } catch (IOException e) {
            throw new MIBException(MIBException.Name.MIB_API_CONNECTION_ERROR, "No connection to " + url, e.toString());
        } catch (JSONException e) {
            throw new MIBException(MIBException.Name.MIB_API_ERROR, "No JSON object from " + url, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
