/*
 * Runs MCDVPlugin's set-up commands through the started app. It covers SDK initialisation and its
 * errors, user initialisation, TA installation and deletion, channel contexts, configuration, ids,
 * key refresh, closing and unknown actions. A channel is registered with a set…Callback call whose
 * Recorder collects the events sent later. Each test therefore registers its channels before the
 * call that triggers the event.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class MCDVPluginInitTest extends AppTestBase {

    /**
     * Errors arrive as objects with a "name" key, as MCDVError builds them. This reads that key
     * from the last result.
     */
    private static String name(Recorder recorder) throws Exception {
        return recorder.json().getString("name");
    }

    @Test
    public void initializeSdkInstallsTheTaWithATokenOrAnSpCode() throws Exception {
        Recorder installing = mib("setOnTaInstallingCallback");
        Recorder ended = mib("setOnTaInstallationEndedCallback");
        Recorder ready = mib("setOnTaReadyCallback");
        Recorder init = initializeSdk("token-1", "", "prod", "debug");
        // initializeSdk keeps its own context open, so the result is OK with the keep-callback
        // flag set.
        assertTrue(init.ok() && init.last().getKeepCallback());
        // The first initialisation fires installing, installation ended and TA ready once each.
        assertEquals(1, installing.results.size());
        assertEquals(1, ended.results.size());
        assertEquals(1, ready.results.size());
        assertEquals("true", mib("isInitialized").message());
        assertEquals("http://localhost:8080/mib/prod", mib("getEnvUrl").value());
        String session = mib("getSessionId").message();

        // A token of "null" counts as empty, so the SP code is used. "PREPROD" selects the same
        // path as "preprod".
        init = initializeSdk("null", "SP1", "PREPROD", "warning");
        assertTrue(init.ok());
        assertEquals("\"SP1\"", mib("getSpCode").message());
        assertEquals("http://localhost:8080/mib/preprod", mib("getEnvUrl").value());
        // Each new initialisation yields a new session id.
        assertNotEquals(session, mib("getSessionId").message());
        assertTrue(initializeSdk("", "SP1", "test", "info").ok());
        assertTrue(initializeSdk("", "SP1", "undefined", "error").ok());
        // Four initialisations give four TA-ready events on the same open context.
        assertEquals(4, ready.results.size());
    }

    @Test
    public void initializeSdkErrors() throws Exception {
        // An unknown environment name is refused.
        assertEquals("UNKNOWN_ENV", name(initializeSdk("token-1", "", "moon", "debug")));
        // An empty token with an SP code of one space is refused. Neither failure leaves the SDK
        // initialised.
        assertEquals("INVALID_ARGUMENT", name(initializeSdk("", " ", "prod", "debug")));
        assertEquals("false", mib("isInitialized").message());
        Recorder retry = mib("retryInitializeSdk");
        // A retry before any successful initialisation fails with NOT_INITIALIZED as an error
        // result.
        assertEquals("NOT_INITIALIZED", name(retry));
        assertFalse(retry.ok());

        initializeSdk("token-1", "", "prod", "debug");
        // Registered after the first initialisation, this context gets exactly one TA-ready event
        // from the retry.
        Recorder ready = mib("setOnTaReadyCallback");
        assertTrue(mib("retryInitializeSdk").ok());
        assertEquals(1, ready.results.size());
    }

    @Test
    public void initializeUserAnonymousAndIdentified() throws Exception {
        Recorder ended = mib("setOnInitializeUserEndedCallback");
        // Before the SDK is initialised, the failure is reported on the ended channel, not on the
        // call's own context.
        initializeUser("", "push-1");
        assertEquals("INIT_ERROR", name(ended));
        assertTrue(ended.json().getString("message").contains("not initialized"));

        initializeSdk("token-1", "", "prod", "debug");
        // There is no platform id until a user is initialised. An anonymous user, with id "null",
        // receives one.
        assertEquals(null, mib("getPlatformId").value());
        initializeUser("null", "push-1");
        assertTrue(ended.ok());
        assertNotEquals(null, mib("getPlatformId").value());
        // An identified user with data and both flags true also succeeds, which makes three OK
        // events so far.
        mib("initializeUser", "user-1", new JSONObject().put("age", 42), new JSONObject(), "push-1", true, true, 30);
        assertTrue(ended.ok());
        assertEquals(3, ended.results.size());

        // An empty push id, or a call with only the user id, gives INIT_ERROR. Each failure is one
        // more event, five in all.
        initializeUser("user-1", "");
        assertEquals("INIT_ERROR", name(ended));
        mib("initializeUser", "user-1");
        assertEquals("INIT_ERROR", name(ended));
        assertEquals(5, ended.results.size());

        // Refused on the call's own context, while the ended channel's last result stays OK.
        Recorder retry = mib("retryInitLibIfPushIdTimeout", "", new JSONObject(), new JSONObject(), "push-1", false, false, 30);
        assertEquals("NOT_IMPLEMENTED", name(retry));
        assertTrue(ended.ok());
    }

    @Test
    public void taInstallationAndDeletion() throws Exception {
        // Before initialisation, reinitializeTA fails, and there is no TA and no version.
        assertEquals("TA_INIT_ERROR", name(mib("reinitializeTA")));
        assertEquals("false", mib("isTAInstalled").message());
        assertEquals(null, mib("getTAVersion").value());
        initializeSdk("token-1", "", "prod", "debug");
        assertEquals("true", mib("isTAInstalled").message());
        assertEquals("\"1.0.0\"", mib("getTAVersion").message());
        assertTrue(mib("reinitializeTA").ok());
        // Deleting removes the TA, and deleting it a second time fails with TA_INIT_ERROR.
        assertTrue(mib("deleteTa").ok());
        assertEquals("false", mib("isTAInstalled").message());
        assertEquals("TA_INIT_ERROR", name(mib("deleteTa")));

        // After reinstalling, deleteTaAndStopApp removes the TA and also leaves the SDK
        // uninitialised.
        mib("reinitializeTA");
        assertTrue(mib("deleteTaAndStopApp").ok());
        assertEquals("false", mib("isTAInstalled").message());
        assertEquals("false", mib("isInitialized").message());
    }

    @Test
    public void anEventGoesToTheLastContextSetForItsChannelAndNoneAfterUnset() throws Exception {
        String[] channels = {"OnInitializeUserEndedCallback", "OnTaReadyCallback", "OnBleScanStatusCallback",
            "OnVehicleAddedCallback", "OnVehicleUpdatedCallback", "OnVehicleRemovedCallback",
            "OnVehicleTimeSynchronizingCallback", "OnVehicleTimeSynchronizationEndedCallback", "OnCommandSentCallback",
            "OnCommandReadyToSentCallback", "OnCommandProcessedCallback", "OnKeyTimeRangeExpired",
            "OnKeyTimeRangeAvailable", "OnTaInstallingCallback", "OnTaInstallationEndedCallback",
            "OnRefreshKeysCallback", "OnPushReceivedCallback", "OnLogCallback"};
        // Every channel name is accepted, and setting or unsetting a channel sends nothing
        // immediately.
        for (String channel : channels) {
            assertTrue(mib("set" + channel).results.isEmpty());
            assertTrue(mib("unset" + channel).results.isEmpty());
        }
        // All channels are unset at this point, so these events are dropped without error.
        initializeSdk("token-1", "", "prod", "debug");
        initializeUser("", "push-1");
        mib("refreshKeys");

        // The second set replaces the first context, so the next TA-ready event reaches only the
        // second Recorder.
        Recorder first = mib("setOnTaReadyCallback");
        Recorder second = mib("setOnTaReadyCallback");
        mib("reinitializeTA");
        assertEquals(0, first.results.size());
        assertEquals(1, second.results.size());
        // After unset, the event reaches no context and the count stays at one.
        mib("unsetOnTaReadyCallback");
        mib("reinitializeTA");
        assertEquals(1, second.results.size());
    }

    @Test
    public void idsAndVersions() throws Exception {
        assertEquals("\"2.3.0\"", mib("getMIBSDKVersion").message());
        // The id is longer than 30 characters and the same on repeated calls, even before
        // initialisation.
        String device = mib("getUniqueAppOnDeviceId").message();
        assertTrue(device.length() > 30);
        assertEquals(device, mib("getUniqueAppOnDeviceId").message());
        initializeSdk("token-1", "", "prod", "debug");
        assertTrue(mib("getIbAppInstallationId").message().length() > 30);
    }

    @Test
    public void configurationIsSetAndRead() throws Exception {
        String[] setters = {"CommandVehicleTimeOut", "CommandVehicleMaxRetry", "RequestDataVehicleMaxRetry",
            "DelayWaitForVehicleReady", "TaInstallationTimeOut", "VehicleOutOfRangeDelay",
            "MaxDelayToRefreshSyncDataCache", "DelayRemoteLogForeground", "DelayRemoteLogBackground"};
        // Each setter gets its own value, from 100 to 108 in array order, so the JSON below shows
        // which key each setter writes. RequestDataVehicleMaxRetry appears as
        // commandRequestDataVehicleMaxRetry.
        for (int i = 0; i < setters.length; i++) {
            assertTrue(mib("set" + setters[i], 100 + i).ok());
        }
        mib("setRunCommandAfterMandatorySynchronization", true);
        JSONObject config = mib("getMIBSDKConfiguration").json();
        // The whole string is compared, so the key order is part of the check.
        assertEquals("{\"commandVehicleTimeOut\":100,\"commandVehicleMaxRetry\":101,"
                + "\"commandRequestDataVehicleMaxRetry\":102,\"delayWaitForVehicleReady\":103,"
                + "\"taInstallationTimeOut\":104,\"vehicleOutOfRangeDelay\":105,\"maxDelayToRefreshSyncDataCache\":106,"
                + "\"delayRemoteLogForeground\":107,\"delayRemoteLogBackground\":108,"
                + "\"runCommandAfterMandatorySynchronization\":true}", config.toString());

        // Negative remote-log delays are refused, and the stored foreground value stays 107.
        assertEquals("INVALID_ARGUMENT", name(mib("setDelayRemoteLogForeground", -1)));
        assertEquals("INVALID_ARGUMENT", name(mib("setDelayRemoteLogBackground", -1)));
        assertEquals(107, mib("getMIBSDKConfiguration").json().getInt("delayRemoteLogForeground"));
        assertEquals("NOT_IMPLEMENTED", name(mib("setDisableBleScanWhenAppInBackground", true)));
    }

    @Test
    public void refreshKeysNeedsAUser() throws Exception {
        Recorder keys = mib("setOnRefreshKeysCallback");
        initializeSdk("token-1", "", "prod", "debug");
        // The SDK is initialised but no user is, so the failure arrives on the refresh-keys
        // channel.
        mib("refreshKeys");
        assertEquals("NOT_INITIALIZED", name(keys));
        initializeUser("", "push-1");
        mib("refreshKeys");
        assertTrue(keys.ok());
    }

    @Test
    public void closeDestroysTheServiceAndUnknownActionsAreRefused() throws Exception {
        initializeSdk("token-1", "", "prod", "debug");
        // close answers OK and leaves the SDK uninitialised.
        assertTrue(mib("close").ok());
        assertEquals("false", mib("isInitialized").message());
        initializeSdk("token-1", "", "prod", "debug");
        // Calling onDestroy, as Cordova does when the activity ends, also leaves the SDK
        // uninitialised.
        plugin("MCDVPlugin").onDestroy();
        assertEquals("false", mib("isInitialized").message());
        assertEquals("UNKNOWN_CDV_COMMAND", name(mib("fly")));
    }
}
