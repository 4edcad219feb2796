/*
 * Before each test, Robolectric builds MainActivity and runs it through its start-up lifecycle;
 * after each test it tears the activity down. Each test therefore gets a fresh Cordova web view
 * and fresh plugins. The helpers look plugins up by feature name and call execute with a Recorder
 * that collects every result sent.
 */
package org.apache.cordova;

import com.ralmevio.inblue.logiparc.MainActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does and reaches the plugins that Cordova creates from config.xml. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<MainActivity> app;

    @Before
    public void startApp() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopApp() {
        app.pause().stop().destroy();
    }

    protected CordovaPlugin plugin(String feature) {
        return app.get().appView.getPluginManager().getPlugin(feature);
    }

    protected Recorder exec(String feature, String action, Object... args) throws JSONException {
        Recorder recorder = new Recorder();
        // Arguments are passed in order as a JSONArray, as JavaScript would pass them. The boolean
        // that execute returns is not checked here.
        plugin(feature).execute(action, new JSONArray(Arrays.asList(args)), recorder);
        return recorder;
    }

    protected Recorder mib(String action, Object... args) throws JSONException {
        return exec("MCDVPlugin", action, args);
    }

    protected Recorder initializeSdk(String token, String spCode, String environment, String verbosity) throws JSONException {
        // The twelve initializeSdk arguments in their fixed order. Only the token, SP code,
        // environment and verbosity vary.
        return mib("initializeSdk", token, spCode, "pushApp", environment, verbosity, false, false, false, "", "", "", "");
    }

    protected Recorder initializeUser(String userId, String pushId) throws JSONException {
        // The user id, two empty JSON objects, the push id, two false flags and 30.
        return mib("initializeUser", userId, new JSONObject(), new JSONObject(), pushId, false, false, 30);
    }
}
