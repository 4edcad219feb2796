/*
 * Bridges JavaScript calls from a Cordova web view to the native MIB SDK, held as the MIBManager
 * singleton. Every call enters through execute, which switches on the action name and reads
 * positional arguments from the JSONArray. It then does one of three things: answers the request's
 * CallbackContext at once, stores that context in a callback field for later events, or starts
 * asynchronous work whose outcome reaches JavaScript through a captured or stored context.
 * Examples of that work are SDK and user initialization, HTTP requests and vehicle commands.
 * initialize must run first, because it fetches the manager and builds the listener that
 * initializeSDK hands to MIBManager.init.
 */
package com.obvobex.cordova.plugin;

import android.util.Log;

import com.obvobex.sdk.MIBEnv;
import com.obvobex.sdk.MIBException;
import com.obvobex.sdk.MIBHelpers;
import com.obvobex.sdk.MIBListener;
import com.obvobex.sdk.MIBLog;
import com.obvobex.sdk.MIBManager;
import com.obvobex.sdk.MIBRemoteLogServicePushLog;
import com.obvobex.sdk.MIBRequestGet;
import com.obvobex.sdk.MIBRequestPatch;
import com.obvobex.sdk.MIBRequestPost;
import com.obvobex.sdk.MIBVehicle;
import com.obvobex.sdk.MIBVehicleTable;
import com.obvobex.sdk.MIBVehicleTimeSynchroInblueMock;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plugin instance serves every action. Its fields are the state shared between execute, the
 * helper methods and the MCDVListener built in initialize, which is given a reference to this
 * object.
 */
public class MCDVPlugin extends CordovaPlugin {

    /**
     * Tag for this plugin's own Android log lines. It is distinct from the "MIBCDV" tag that
     * remoteLog uses as the default for log lines forwarded from JavaScript.
     */
    private static String TAG = "ObvoBexPlugin";
    /**
     * Null until initialize runs, and re-fetched in initializeSDK. Cordova calls initialize before
     * execute, so the actions that read this field can rely on it being set.
     */
    private MIBManager _mibManager;
    /**
     * Passed as the first argument to both MIBManager.init overloads. The SDK therefore reports
     * initialization and other events through the object built here, which holds a reference back
     * to this plugin.
     */
    private MIBListener _mibListener;
    /**
     * Table read by getVehicleByTransceiverId, getAllVehicles, getScannedVehicles and the lock,
     * unlock and info commands. It stays null until setMIBVehicleTable is called, and every reader
     * checks for null. Lists then come back empty and lookups report UNKNOWN_VEHICLE.
     */
    private MIBVehicleTable _mibVehicleTable;

    /**
     * Package-visible so code in the same package can supply the table. Each later read uses
     * whatever table was set last, and passing null puts the plugin back into the empty-list and
     * unknown-vehicle behaviour.
     */
    void setMIBVehicleTable(MIBVehicleTable mibVehicleTable) {
        _mibVehicleTable = mibVehicleTable;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        Log.d(TAG, "Initializing Android MIB Plugin");
        // CordovaPlugin.initialize stores the cordova and webView references. It must run before
        // anything here touches cordova.getActivity().
        super.initialize(cordova, webView);
        // Only obtains the singleton. The SDK itself is not configured until JavaScript calls the
        // initializeSdk action.
        _mibManager = MIBManager.getInstance();
        _mibListener = new MCDVListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Passes a no-op Runnable because no JavaScript request is waiting when the plugin is torn
        // down. The close action makes the same call with a Runnable that answers its caller.
        MIBManager.destroyService(() -> {});
    }

    /**
     * Matches only the exact lowercase words "debug", "info", "warning" and "error", using
     * case-sensitive equals. For example, "warning" gives WARN, while "warn" or "Info" log a
     * warning and fall back to DEBUG. The result feeds the verbosity argument of MIBManager.init.
     */
    private MIBLog.Level getVerbosity(String verbosityFromJs) {
        if(verbosityFromJs.equals("debug"))
            return MIBLog.Level.DEBUG;
        if(verbosityFromJs.equals("info"))
            return MIBLog.Level.INFO;
        if(verbosityFromJs.equals("warning"))
            return MIBLog.Level.WARN;
        if(verbosityFromJs.equals("error"))
            return MIBLog.Level.ERROR;
        Log.w(TAG, "Unknown verbosity value '" + verbosityFromJs + "', use debug");
        return MIBLog.Level.DEBUG;
    }

    /**
     * Contexts registered by JavaScript with the matching set... action and set back to null by
     * the unset... action. A later set replaces the earlier context. The fields are
     * package-visible so code in the same package can deliver events through them. In this file
     * only _onInitLibEndedCallback, _onInitializeUserEndedCallback and _onCommandProcessedCallback
     * are read.
     */
    CallbackContext _onInitLibEndedCallback;
    CallbackContext _onInitializeUserEndedCallback;
    CallbackContext _onBleScanStatusCallback;
    CallbackContext _onVehicleAddedCallback;
    CallbackContext _onVehicleUpdatedCallback;
    CallbackContext _onVehicleRemovedCallback;
    CallbackContext _onVehicleTimeSynchronizingCallback;
    CallbackContext _onVehicleTimeSynchronizationEndedCallback;
    CallbackContext _onCommandSentCallback;
    CallbackContext _onCommandReadyToSentCallback;
    CallbackContext _onKeyTimeRangeExpiredCallback;
    CallbackContext _onKeyTimeRangeAvailableCallback;
    CallbackContext _onTaInstallingCallback;
    CallbackContext _onTaInstallationEndedCallback;
    CallbackContext _onTaReadyCallback;
    CallbackContext _onRefreshKeyCallback;
    CallbackContext _onPushReceived;
    CallbackContext _onLogCallback;
    CallbackContext _onCommandProcessedCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // arguments of token-carrying actions are not written to the log
        boolean hideArgs = "initializeSdk".equals(action) || "setMibFsUserToken".equals(action);
        // args is printed as its JSON text. The two token-carrying actions print "<hidden>" in its
        // place, so an SDK or user token never reaches logcat through this line.
        Log.d(TAG, "Execute : " + action + " with arguments : " + (hideArgs ? "<hidden>" : args));
        // Each case reads its own argument indices. A missing or wrongly typed argument makes the
        // JSONArray getter throw JSONException, which leaves execute through its throws clause
        // before any result is sent for that request.
        switch(action) {

            //-----------------------------------------------------------------
            // send request - call remote access
            //-----------------------------------------------------------------

            case "sendGetAPIRequest": {
                // Index 0 is the URL and index 1 is the retry count. The response or the error
                // reaches JavaScript later, through the callbackContext captured by the request
                // object.
                sendGetAPIRequest(args.getString(0),
                        args.getInt(1),
                        callbackContext);
                break;
            }
            case "sendPostAPIRequest": {
                // Index 2 must be a JSON object, used as the request body. POST and PATCH share
                // the same argument layout.
                sendPostAPIRequest(args.getString(0),
                        args.getInt(1),
                        args.getJSONObject(2),
                        callbackContext);
                break;
            }
            case "sendPatchAPIRequest": {
                sendPatchAPIRequest(args.getString(0),
                        args.getInt(1),
                        args.getJSONObject(2),
                        callbackContext);
                break;
            }

            //-----------------------------------------------------------------
            // Analytics / Remote log
            //-----------------------------------------------------------------

            case "setOnLogCallback": {
                // Only stores the context, and nothing is sent now. Forwarding of log events
                // through it happens outside this method.
                _onLogCallback = callbackContext;
                break;
            }
            case "unsetOnLogCallback": {
                _onLogCallback = null;
                break;
            }
            case "remoteLog": {
                // Arguments are level letter, tag, message and exception text. remoteLog hands
                // them to the SDK's remote log queue.
                remoteLog(args);
                break;
            }

            //-----------------------------------------------------------------
            // SDK Configuration - Module initialization
            //-----------------------------------------------------------------

            case "initializeSdk": {
                // Stored before initializeSDK runs, because every error path inside it answers
                // through this field rather than a parameter. A later initializeSdk or
                // retryInitializeSdk replaces the stored context.
                _onInitLibEndedCallback = callbackContext;
                // Argument layout: 0 token, 1 spCode, 2 appPushName, 3 environment code, 4
                // verbosity word, 5 enableRemoteLog, 6 isMibLogFileEnabled and 7
                // enableRemoteLogBackground. Indices 8 to 11 are the notification icon name,
                // channel title, title and message used for remote logging.
                initializeSDK(args.getString(0),
                        args.getString(1),
                        args.getString(2),
                        args.getString(3),
                        getVerbosity(args.getString(4)),
                        args.getBoolean(5),
                        args.getBoolean(6),
                        args.getBoolean(7),
                        args.getString(8),
                        args.getString(9),
                        args.getString(10),
                        args.getString(11));
                break;
            }

            case "retryInitLibIfPushIdTimeout": {
                // Always answers callbackContext with a NOT_IMPLEMENTED error. With no break, the
                // same args then reach initializeUser. Its own failures go to
                // _onInitializeUserEndedCallback, not to this request's context.
                retryInitLibIfPushIdTimeout(callbackContext);
            }
            // falls through to initializeUser
            case "initializeUser": {
                initializeUser(callbackContext, args);
                break;
            }
            case "reinitializeTA": {
                try {
                    // If reinitializeTA throws, the error JSON is tagged TA_INIT_ERROR and the
                    // break skips the OK line. Each path therefore sends exactly one result to
                    // callbackContext.
                    _mibManager.reinitializeTA();
                } catch (MIBException miberror) {
                    MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.TA_INIT_ERROR, miberror));
                    break;
                }
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;
            }
            case "deleteTaAndStopApp": {
                // Uses the activity's base context and answers OK as soon as the helper returns.
                MIBHelpers.deleteTaAndStopApp(cordova.getActivity().getBaseContext());
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;
            }
            case "deleteTa": {
                try {
                    // Obtains the manager through getInstance directly, the same call that fills
                    // _mibManager. Failure handling matches reinitializeTA: a TA_INIT_ERROR
                    // result, with break skipping the OK.
                    MIBManager.getInstance().deleteTa();
                } catch (MIBException miberror) {
                    MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.TA_INIT_ERROR, miberror));
                    break;
                }
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;
            }

            //-----------------------------------------------------------------
            // Callbacks registration
            //-----------------------------------------------------------------

            case "setOnInitializeUserEndedCallback": {
                // Like all set.../unset... cases below, this only records or clears a context and
                // sends no immediate result. JavaScript sees results on it only when an event is
                // delivered through the stored field.
                _onInitializeUserEndedCallback = callbackContext;
                break;
            }
            case "unsetOnInitializeUserEndedCallback": {
                _onInitializeUserEndedCallback = null;
                break;
            }
            case "setOnTaReadyCallback": {
                _onTaReadyCallback = callbackContext;
                break;
            }
            case "unsetOnTaReadyCallback":{
                _onTaReadyCallback = null;
                break;
            }
            case "setOnBleScanStatusCallback": {
                _onBleScanStatusCallback = callbackContext;
                break;
            }
            case "unsetOnBleScanStatusCallback": {
                _onBleScanStatusCallback = null;
                break;
            }
            case "setOnVehicleAddedCallback": {
                _onVehicleAddedCallback = callbackContext;
                break;
            }
            case "unsetOnVehicleAddedCallback": {
                _onVehicleAddedCallback = null;
                break;
            }
            case "setOnVehicleUpdatedCallback": {
                _onVehicleUpdatedCallback = callbackContext;
                break;
            }
            case "unsetOnVehicleUpdatedCallback": {
                _onVehicleUpdatedCallback = null;
                break;
            }
            case "setOnVehicleRemovedCallback": {
                _onVehicleRemovedCallback = callbackContext;
                break;
            }
            case "unsetOnVehicleRemovedCallback": {
                _onVehicleRemovedCallback = null;
                break;
            }
            case "setOnVehicleTimeSynchronizingCallback": {
                _onVehicleTimeSynchronizingCallback = callbackContext;
                break;
            }
            case "unsetOnVehicleTimeSynchronizingCallback": {
                _onVehicleTimeSynchronizingCallback = null;
                break;
            }
            case "setOnVehicleTimeSynchronizationEndedCallback": {
                _onVehicleTimeSynchronizationEndedCallback = callbackContext;
                break;
            }
            case "unsetOnVehicleTimeSynchronizationEndedCallback": {
                _onVehicleTimeSynchronizationEndedCallback = null;
                break;
            }
            case "setOnCommandSentCallback": {
                _onCommandSentCallback = callbackContext;
                break;
            }
            case "unsetOnCommandSentCallback": {
                _onCommandSentCallback = null;
                break;
            }
            case "setOnCommandReadyToSentCallback": {
                _onCommandReadyToSentCallback = callbackContext;
                break;
            }
            case "unsetOnCommandReadyToSentCallback": {
                _onCommandReadyToSentCallback = null;
                break;
            }
            case "setOnCommandProcessedCallback": {
                _onCommandProcessedCallback = callbackContext;
                break;
            }
            case "unsetOnCommandProcessedCallback": {
                _onCommandProcessedCallback = null;
                break;
            }
            case "setOnKeyTimeRangeExpired": {
                _onKeyTimeRangeExpiredCallback = callbackContext;
                break;
            }
            case "unsetOnKeyTimeRangeExpired": {
                _onKeyTimeRangeExpiredCallback = null;
                break;
            }
            case "setOnKeyTimeRangeAvailable": {
                _onKeyTimeRangeAvailableCallback = callbackContext;
                break;
            }
            case "unsetOnKeyTimeRangeAvailable":{
                _onKeyTimeRangeAvailableCallback = null;
                break;
            }
            case "setOnTaInstallingCallback": {
                _onTaInstallingCallback = callbackContext;
                break;
            }
            case "unsetOnTaInstallingCallback":{
                _onTaInstallingCallback = null;
                break;
            }
            case "setOnTaInstallationEndedCallback": {
                _onTaInstallationEndedCallback = callbackContext;
                break;
            }
            case "unsetOnTaInstallationEndedCallback":{
                _onTaInstallationEndedCallback = null;
                break;
            }
            case "setOnRefreshKeysCallback": {
                _onRefreshKeyCallback = callbackContext;
                break;
            }
            case "unsetOnRefreshKeysCallback": {
                _onRefreshKeyCallback = null;
                break;
            }
            case "setOnPushReceivedCallback": {
                _onPushReceived = callbackContext;
                break;
            }
            case "unsetOnPushReceivedCallback":{
                _onPushReceived = null;
                break;
            }

            //-----------------------------------------------------------------
            // Vehicle methods
            //-----------------------------------------------------------------

            case "getVehicleByTransceiverId": {
                // The action name says transceiver id, but the value at index 0 is looked up as a
                // cidpu in _mibVehicleTable. The request gets the vehicle's JSON, or an
                // UNKNOWN_VEHICLE error when the table is null or has no match.
                getVehicleByCidpuCmd(callbackContext, args.getString(0));
                break;
            }
            case "getAllVehicles": {
                // false is forwarded as the second argument of returnPluginResult, the same value
                // used for the other immediate replies in execute.
                getAllVehicles(callbackContext, false);
                break;
            }
            case "getScannedVehicles": {
                getScannedVehicles(callbackContext, false);
                break;
            }
            case "getVehicleInfo": {
                // The request is answered OK once the command has been issued or skipped. When no
                // vehicle matches the cidpu, the error goes only to _onCommandProcessedCallback.
                // JavaScript must register that callback to learn about a missing vehicle.
                getVehicleInfo(args.getString(0));
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;
            }
            case "sendLockToVehicle": {
                // Same flow as getVehicleInfo: the vehicle is looked up in _mibVehicleTable, a
                // missing one is reported on _onCommandProcessedCallback, and this request always
                // gets OK.
                sendLockToVehicle(args.getString(0));
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;
            }
            case "sendUnlockToVehicle": {
                sendUnLockToVehicle(args.getString(0));
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;
            }
            case "isReadyToSendCommand": {
                // Returns the manager's boolean as the result payload.
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.isReadyToSendCommand());
                break;
            }
            case "hasSynchronizationAwaited": {
                // Index 0 is the cidpu. This lookup searches the manager's own proximity list, not
                // _mibVehicleTable, so it can find vehicles before setMIBVehicleTable has been
                // called.
                hasSynchronizationAwaited(callbackContext, args.getString(0));
                break;
            }

            //-----------------------------------------------------------------
            // Bluetooth scan
            //-----------------------------------------------------------------

            case "startBleScan": {
                // startBleScan only logs a MIBException, so this OK is sent even when the scan did
                // not start. isBleScanStarted gives the actual state.
                startBleScan();
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;
            }
            case "stopBleScan": {
                // As with starting the scan, a failure to stop is only logged and the request
                // still gets OK.
                stopBleScan();
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;
            }
            case "isBleScanStarted": {
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.isBleScanStarted());
                break;
            }
            case "isBLEEnabledOnMobile": {
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.isBLEEnabledOnMobile());
                break;
            }

            //-----------------------------------------------------------------
            // TA
            //-----------------------------------------------------------------

            case "isTAInstalled": {
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.isTAInstalled());
                break;
            }

            //-----------------------------------------------------------------
            // MIBController
            //-----------------------------------------------------------------

            case "getIbAppInstallationId": {
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getIbAppInstallationId());
                break;
            }
            case "getInblueSDKVersion": {
                // Static call on MIBManager. Unlike the neighbouring getters, it does not read the
                // _mibManager field.
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, MIBManager.getInblueSDKVersion());
                break;
            }
            case "getMIBSDKVersion": {
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getMibSDKVersion());
                break;
            }
            case "getMIBSDKConfiguration": {
                getMIBSDKConfiguration(callbackContext);
                break;
            }
            case "getTAVersion": {
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getTAVersion());
                break;
            }
            case "getEnvUrl": {
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getEnvUrl());
                break;
            }
            case "getPlatformId": {
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getPlatformId());
                break;
            }
            case "getUniqueAppOnDeviceId": {
                // This getter takes the activity's base context, which the other identifier
                // getters do not need.
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getUniqueAppOnDeviceId(cordova.getActivity().getBaseContext()));
                break;
            }
            case "getSessionId": {
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getSessionId());
                break;
            }
            case "getSpCode": {
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getSpCode());
                break;
            }
            case "isInitialized": {
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.isInitialized());
                break;
            }
            case "retryInitializeSdk": {
                // Replaces the stored init context, so errors from this retry reach the request
                // that asked for it rather than the original initializeSdk request.
                _onInitLibEndedCallback = callbackContext;
                retryInitializeSDK();
                break;
            }
            case "refreshKeys": {
                _mibManager.refreshKeys();
                break;
            }
            case "close": {
                // The OK result is sent from the Runnable given to destroyService. It is therefore
                // not sent before execute returns, but whenever the manager runs that Runnable.
                close(callbackContext);
                break;
            }
            case "exitApp": {
                // finish closes the activity, and System.exit(0) then ends the whole process.
                cordova.getActivity().finish();
                System.exit(0);
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;
            }

            //-----------------------------------------------------------------
            //SDK Configuration
            //-----------------------------------------------------------------
            case "setDisableBleScanWhenAppInBackground": {
                setDisableBleScanWhenAppInBackground(args.getBoolean(0), callbackContext);
                break;
            }
            case "setMibFsUserToken": {
                MIBManager.setMibFsUserToken(args.getString(0));
                break;
            }
            case "setCommandVehicleMaxRetry" : {
                // getInt accepts a JSON number or a numeric string and truncates fractional
                // values. For example, "3" and 3.9 both give 3.
                setCommandVehicleMaxRetry(args.getInt(0), callbackContext);
                break;
            }
            case "setCommandVehicleTimeOut" : {
                setCommandVehicleTimeOut(args.getInt(0), callbackContext);
                break;
            }
            case "setRequestDataVehicleMaxRetry" : {
                setRequestDataVehicleMaxRetry(args.getInt(0), callbackContext);
                break;
            }
            case "setRunCommandAfterMandatorySynchronization": {
                // Written straight to MIBManager.Configuration. getMIBSDKConfiguration reads it
                // back under the key runCommandAfterMandatorySynchronization.
                MIBManager.Configuration.setRunCommandAfterMandatorySynchronization(args.getBoolean(0));
                break;
            }
            case "setDelayWaitForVehicleReady": {
                // The helper's parameter is named in milliseconds. The integer is passed on
                // unchanged.
                setDelayWaitForVehicleReady(args.getInt(0), callbackContext);
                break;
            }
            case "setTaInstallationTimeOut" : {
                setTaInstallationTimeOut(args.getInt(0), callbackContext);
                break;
            }
            case "setVehicleOutOfRangeDelay" : {
                setVehicleOutOfRangeDelay(args.getInt(0), callbackContext);
                break;
            }
            case "setMaxDelayToRefreshSyncDataCache" : {
                setMaxDelayToRefreshSyncDataCache(args.getInt(0), callbackContext);
                break;
            }
            case "setDelayRemoteLogForeground": {
                // Unlike the other delay and count setters, the two remote-log delays can be
                // refused by the SDK with a MIBException. The exception is returned as an ERROR
                // result.
                setDelayRemoteLogForeground(args.getInt(0), callbackContext);
                break;
            }
            case "setDelayRemoteLogBackground": {
                setDelayRemoteLogBackground(args.getInt(0), callbackContext);
                break;
            }

            //-----------------------------------------------------------------
            // To test Timesynchro
            //-----------------------------------------------------------------

            case "enableMockTimeSynchronization": {
                // Index 0 enables or disables the mock, index 1 sets ignoreDateThreshold, and
                // index 2 is an error name from the list accepted by
                // enableMockTimeSynchronization.
                enableMockTimeSynchronization(callbackContext, args.getBoolean(0), args.getBoolean(1), args.getString(2));
                break;
            }

            default:
                // An unknown action gets an UNKNOWN_CDV_COMMAND error result here. execute still
                // returns true, so Cordova does not add its own invalid-action result.
                Log.d(TAG, "Unknown command");
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.UNKNOWN_CDV_COMMAND));
        }
        // Returning true for every action tells Cordova the action was handled. The outcome is
        // always reported through the callback contexts instead.
        return true;
    }

    /**
     * A missing vehicle is reported as a plain string, not as an MCDVError JSON object.
     */
    private void hasSynchronizationAwaited(CallbackContext callbackContext, String cidpu) {
        // The chain goes from the manager's full vehicle list, to its proximity subset, to a cidpu
        // match. The answer is the vehicle's own hasSynchronizationAwaited boolean.
        MIBVehicle vehicle = _mibManager.getAllVehicles().getVehiclesAtProximity().lookForVehicleWithCidpu(cidpu);
        if (vehicle == null) {
            MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, "No detected vehicle with cidpu: " + cidpu);
            return;
        }
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, vehicle.hasSynchronizationAwaited());
    }

    //---------------------------------------------------------------------------------------------------
    // TEST SYNCHRONIZE
    //---------------------------------------------------------------------------------------------------
    private void enableMockTimeSynchronization(CallbackContext callbackContext,
                                               boolean enable,
                                               boolean ignoreDateThreshold,
                                               String mibErrorString) {
        // The JavaScript names differ from the SDK enum for three values: NETWORK_OFFLINE maps to
        // MIB_API_CONNECTION_ERROR, NETWORK_TIME_OUT to MIB_API_TIMEOUT_ERROR and API_ERROR to
        // MIB_API_ERROR. The other names match one-to-one, and matching is case-sensitive.
        MIBVehicleTimeSynchroInblueMock.Error mibError;
        switch(mibErrorString) {
            case "NO_ERROR":
                mibError = MIBVehicleTimeSynchroInblueMock.Error.NO_ERROR;
                break;
            case "BLE_CNX_ERROR":
                mibError = MIBVehicleTimeSynchroInblueMock.Error.BLE_CNX_ERROR;
                break;
            case "NETWORK_OFFLINE":
                mibError = MIBVehicleTimeSynchroInblueMock.Error.MIB_API_CONNECTION_ERROR;
                break;
            case "NETWORK_TIME_OUT":
                mibError = MIBVehicleTimeSynchroInblueMock.Error.MIB_API_TIMEOUT_ERROR;
                break;
            case "API_ERROR":
                mibError = MIBVehicleTimeSynchroInblueMock.Error.MIB_API_ERROR;
                break;
            case "VEHICLE_TIME_SYNCHRO_KEY_REMOVED":
                mibError = MIBVehicleTimeSynchroInblueMock.Error.VEHICLE_TIME_SYNCHRO_KEY_REMOVED;
                break;
            case "VEHICLE_TIME_SYNCHRO_TIMEOUT":
                mibError = MIBVehicleTimeSynchroInblueMock.Error.VEHICLE_TIME_SYNCHRO_TIMEOUT;
                break;
            case "VEHICLE_TIME_SYNCHRO_ERROR":
                mibError = MIBVehicleTimeSynchroInblueMock.Error.VEHICLE_TIME_SYNCHRO_ERROR;
                break;
            default:
                // An unrecognised name answers with a plain-text error listing the accepted names
                // and returns. enableMockTimeSynchronization is then never reached, and the mock
                // keeps its previous setting.
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR,
                        "Unknown error name '" + mibErrorString + "'. Should be one of these values: NO_ERROR, BLE_CNX_ERROR, NETWORK_OFFLINE, NETWORK_TIME_OUT, API_ERROR, VEHICLE_TIME_SYNCHRO_KEY_REMOVED, VEHICLE_TIME_SYNCHRO_TIMEOUT, VEHICLE_TIME_SYNCHRO_ERROR");
                return;
        }
        // Reached only when the name matched a case, so mibError is always assigned here.
        _mibManager.enableMockTimeSynchronization(
                enable,
                ignoreDateThreshold,
                mibError);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    //---------------------------------------------------------------------------------------------------
    // UTILS
    static JSONObject remapTimeSynchronizationError(MIBException exception) {
        // Converts an SDK exception into a {"name", "message"} JSON object for JavaScript, and
        // returns null for a null exception. One name is rewritten: MIB_API_CONNECTION_ERROR
        // becomes "MIB_API_NETWORK_ERROR". Every other constant keeps its enum name, either
        // through an explicit case or through name() in the default branch.
        if (exception == null)
            return null;
        String errorExceptionName;
        switch(exception.getName()) {
            case NO_ERROR:
                errorExceptionName = "NO_ERROR";
                break;
            case BLE_CNX_ERROR:
                errorExceptionName = "BLE_CNX_ERROR";
                break;
            case MIB_API_CONNECTION_ERROR:
                errorExceptionName = "MIB_API_NETWORK_ERROR";
                break;
            case MIB_API_TIMEOUT_ERROR:
                errorExceptionName = "MIB_API_TIMEOUT_ERROR";
                break;
            case MIB_API_ERROR:
                errorExceptionName = "MIB_API_ERROR";
                break;
            case VEHICLE_TIME_SYNCHRO_KEY_REMOVED:
                errorExceptionName = "VEHICLE_TIME_SYNCHRO_KEY_REMOVED";
                break;
            case VEHICLE_TIME_SYNCHRO_TIMEOUT:
                errorExceptionName = "VEHICLE_TIME_SYNCHRO_TIMEOUT";
                break;
            case VEHICLE_TIME_SYNCHRO_ERROR:
                errorExceptionName = "VEHICLE_TIME_SYNCHRO_ERROR";
                break;
            default:
                errorExceptionName = exception.getName().name();
        }
        JSONObject errorExceptionObject = new JSONObject();
        try {
            errorExceptionObject.put("name", errorExceptionName);
            String message = exception.getMessage();
            String detail = exception.getDetail();
            // The detail is appended only when it is non-null and non-empty. For example, message
            // "Sync failed" with detail "timeout" becomes "Sync failed.Detail: timeout", while an
            // empty detail leaves the message as it is.
            if (detail != null && detail.length() > 0) {
                message += ".Detail: " + detail;
            }
            errorExceptionObject.put("message", message);
        } catch (JSONException e) {
            Log.e(TAG, "remapTimeSynchronizationError", e);
        }
        return errorExceptionObject;
    }
    //---------------------------------------------------------------------------------------------------

    private void close(CallbackContext callbackContext) {
        // Answers this request only from inside the Runnable, so JavaScript learns that shutdown
        // finished, not merely that it was requested.
        MIBManager.destroyService(new Runnable() {
            @Override
            public void run() {
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
            }
        });
    }

    /**
     * Init inblue lib
     * MIB Initialization : only token or SPCode + AppPushName is necessary
     * If token is present then it will be used if not it will use spCode and appPushName
     *
     * @param token the token to initialize inblue SDK
     * @param spCode the spCode to initialize inblue SDK
     * @param appPushName the AppPushName to initialize inblue SDK
     * @param environmentCode the environment code to initialize inblue SDK
     * @param verbosity the log verbosity
     * @param enableRemoteLog enable remote log
     * @param isMibLogFileEnabled enable local log file
     * @param enableRemoteLogBackground enable remote log in background
     * @param remoteLogNotificationIconName the remote log notification icon name
     * @param remoteLogNotificationChannelTitle the remote log notification channel title
     * @param remoteLogNotificationTitle the remote log notification title
     * @param remoteLogNotificationMessage the remote log notification message
     */
    private void initializeSDK(String token,
                               String spCode,
                               String appPushName,
                               String environmentCode,
                               MIBLog.Level verbosity,
                               Boolean enableRemoteLog,
                               Boolean isMibLogFileEnabled,
                               Boolean enableRemoteLogBackground,
                               String remoteLogNotificationIconName,
                               String remoteLogNotificationChannelTitle,
                               String remoteLogNotificationTitle,
                               String remoteLogNotificationMessage) {
        Log.d(TAG, "initializeSDK");
        // Logs whether a token was supplied without printing its value.
        Log.d(TAG, "token : " + (token == null ? null : "<hidden>"));
        Log.d(TAG, "spCode : " + spCode);
        Log.d(TAG, "appPushName : " + appPushName);
        Log.d(TAG, "environmentCode : " + environmentCode);
        Log.d(TAG, "verbosity : " + verbosity.name());
        Log.d(TAG, "enableRemoteLog : " + enableRemoteLog);
        Log.d(TAG, "isMIBLogFileEnabled : " + isMibLogFileEnabled);
        Log.d(TAG, "enableRemoteLogBackground : " + enableRemoteLogBackground);
        Log.d(TAG, "remoteLogNotificationIconName : " + remoteLogNotificationIconName);
        Log.d(TAG, "remoteLogNotificationChannelTitle : " + remoteLogNotificationChannelTitle);
        Log.d(TAG, "remoteLogNotificationTitle : " + remoteLogNotificationTitle);
        Log.d(TAG, "remoteLogNotificationMessage : " + remoteLogNotificationMessage);

        // Fetches the singleton again so this method works on the current manager instance.
        _mibManager = MIBManager.getInstance();

        try {
            MIBEnv.MIBEnvironment env;
            // The code is upper-cased before matching, so "preprod", "PreProd" and "PREPROD" all
            // select MIBEnv.MIBEnvironment.preprod.
            switch (environmentCode.toUpperCase()) {
                case "PROD":
                    env = MIBEnv.MIBEnvironment.prod;
                    break;
                case "PREPROD":
                    env = MIBEnv.MIBEnvironment.preprod;
                    break;
                case "TEST":
                    env = MIBEnv.MIBEnvironment.test;
                    break;
                case "UNDEFINED":
                    env = MIBEnv.MIBEnvironment.undefined;
                    break;
                default:
                    // An unknown environment code is reported on the stored init context and
                    // returns before either init call. Every result this method sends uses true as
                    // the second argument of returnPluginResult.
                    MCDVHelpers.returnPluginResult(_onInitLibEndedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.UNKNOWN_ENV));
                    return;
            }

            // JSON null sent from JavaScript comes back from getString as the text "null", which
            // is why that string is treated like a missing token. For example, token "null" with
            // spCode and appPushName set takes this branch.
            if (token == null || "".equals(token) || "null".equals(token)) {
                _mibManager.init(
                        _mibListener,
                        cordova.getActivity().getBaseContext(),
                        spCode,
                        appPushName,
                        env,
                        verbosity,
                        isMibLogFileEnabled,
                        enableRemoteLog,
                        enableRemoteLogBackground,
                        remoteLogNotificationIconName,
                        remoteLogNotificationChannelTitle,
                        remoteLogNotificationTitle,
                        remoteLogNotificationMessage
                           );
            } else {
                // The token overload takes no spCode or appPushName. When a token is present,
                // those two arguments are logged but not used.
                _mibManager.init(
                        _mibListener,
                        cordova.getActivity().getBaseContext(),
                        token,
                        env,
                        verbosity,
                        enableRemoteLog,
                        isMibLogFileEnabled,
                        enableRemoteLogBackground,
                        remoteLogNotificationIconName,
                        remoteLogNotificationChannelTitle,
                        remoteLogNotificationTitle,
                        remoteLogNotificationMessage);
            }
        } catch (MIBException miberror) {
            // MIBException is converted by MCDVError.toJson(miberror), and any other exception is
            // wrapped as INIT_ERROR. On success this method sends no result at all.
            MCDVHelpers.returnPluginResult(_onInitLibEndedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(miberror));
        } catch (Exception e) {
            MCDVHelpers.returnPluginResult(_onInitLibEndedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.INIT_ERROR, e));
        }
    }

    /**
     * Takes no arguments and reuses whatever the SDK kept from the earlier init call. Failures are
     * sent to the stored init context that execute has just replaced.
     */
    private void retryInitializeSDK() {
        Log.d(TAG, "retryInitializeSDK");
        try {
            _mibManager.retryInit();
        } catch (MIBException miberror) {
            MCDVHelpers.returnPluginResult(_onInitLibEndedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(miberror));
        } catch (Exception e) {
            MCDVHelpers.returnPluginResult(_onInitLibEndedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.INIT_ERROR, e));
        }
    }

    /**
     * Argument layout: 0 userId, 1 attributes object, 2 extras object, 3 pushId, 4
     * isUserOrDeviceChanged, 5 remoteSynchro and 6 the push-id timeout in seconds. The
     * callbackContext parameter is not used by this method.
     */
    void initializeUser(CallbackContext callbackContext, JSONArray args) {
        try {
            String userId = args.getString(0);
            String pushId = args.getString(3);
            boolean isUserOrDeviceChanged = args.getBoolean(4);
            int pushIdOptionTimeOutSeconds = args.getInt(6);
            // An empty userId, "" or the text "null" selects the anonymous overload. Indices 1, 2
            // and 5 are then never read, so they are required only when a userId is given.
            if (userId == null || "".equals(userId) || "null".equals(userId)) {
                _mibManager.initializeUser(pushId,isUserOrDeviceChanged,pushIdOptionTimeOutSeconds);
            } else {
                JSONObject attributes = args.getJSONObject(1);
                JSONObject extras = args.getJSONObject(2);
                boolean remoteSynchro = args.getBoolean(5);
                Map<String, String> userAttributes = new Hashtable<>();
                // Copies each attribute into a String map, converting values with getString. For
                // example, {"age": 30} becomes "age" mapped to "30".
                for (Iterator<String> iterator = attributes.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    userAttributes.put(key, attributes.getString(key));
                }
                _mibManager.initializeUser(userId, userAttributes,
                        extras, pushId, isUserOrDeviceChanged, remoteSynchro,pushIdOptionTimeOutSeconds);
            }
        } catch (Exception e) {
            // Any failure, including a malformed argument, is logged and sent to
            // _onInitializeUserEndedCallback as INIT_ERROR. The request's own context gets nothing
            // from this method.
            Log.e(TAG, "initializeUser error", e);
            MCDVHelpers.returnPluginResult(_onInitializeUserEndedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.INIT_ERROR, e));
        }
    }

    /**
     * Always answers with a NOT_IMPLEMENTED error, with no cause attached.
     */
    void retryInitLibIfPushIdTimeout(CallbackContext callbackContext) {
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.NOT_IMPLEMENTED, null));
    }

    /**
     * The request-facing lookup: it answers the given context with the vehicle's JSON or an
     * UNKNOWN_VEHICLE error. It never throws for a missing table.
     */
    private void getVehicleByCidpuCmd(CallbackContext callbackContext, String cidpu) {
        MIBVehicle vehicle = _mibVehicleTable == null ? null : _mibVehicleTable.lookForVehicleWithCidpu(cidpu);
        if (vehicle == null) {
            MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.UNKNOWN_VEHICLE));
            return;
        }
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, vehicle.toJSON());
    }

    /**
     * The lookup used by the lock, unlock and info commands. It returns the vehicle, or null after
     * reporting the miss on the context it was given.
     */
    private MIBVehicle getVehicleByCidpu(CallbackContext callbackContext, String cidpu) {
        MIBVehicle vehicle = _mibVehicleTable == null ? null : _mibVehicleTable.lookForVehicleWithCidpu(cidpu);

        if (vehicle == null) {
            try {
                JSONObject json = new JSONObject();
                json.put("error", MCDVError.toJson(MCDVError.TYPE.UNKNOWN_VEHICLE));
                // A miss is sent with status OK and a wrapper object, {"error": <UNKNOWN_VEHICLE
                // JSON>}, with true as the second argument. Receivers must inspect the error key
                // rather than the status.
                MCDVHelpers.returnPluginResult(callbackContext, true, PluginResult.Status.OK, json);
            } catch (JSONException e) {
                Log.e(TAG, "getVehicleByCidpu: Json error", e);
            }
            return null;
        }
        return vehicle;
    }

    //-------------------------------------------------------------------------------------------------
    // List of vehicles : all paired, at proximity etc.
    //-------------------------------------------------------------------------------------------------
    private void getAllVehicles(CallbackContext callbackContext, boolean isAsynchronous) {
        Log.d(TAG, "getAllVehicles");
        // A null table yields an empty array with status OK, not an error, so JavaScript sees "no
        // vehicles" either way.
        if (_mibVehicleTable == null) {
            MCDVHelpers.returnPluginResult(callbackContext, isAsynchronous, PluginResult.Status.OK, new JSONArray());
        } else {
            JSONArray jsonArrayVehicles = MCDVHelpers.getVehicleJSONArray(_mibVehicleTable.getValues());
            MCDVHelpers.returnPluginResult(callbackContext, isAsynchronous, PluginResult.Status.OK, jsonArrayVehicles);
        }
    }

    private void getScannedVehicles(CallbackContext callbackContext, boolean isAsynchronous) {
        Log.d(TAG, "getScannedVehicles");
        if (_mibVehicleTable == null) {
            MCDVHelpers.returnPluginResult(callbackContext, isAsynchronous, PluginResult.Status.OK, new JSONArray());
        } else {
            // Only vehicles the table reports as at proximity are included, a subset of what
            // getAllVehicles returns.
            JSONArray jsonArrayVehicles = MCDVHelpers.getVehicleJSONArray(_mibVehicleTable.getVehiclesAtProximity().getValues());
            MCDVHelpers.returnPluginResult(callbackContext, isAsynchronous, PluginResult.Status.OK, jsonArrayVehicles);
        }
    }

    void remoteLog(JSONArray args) throws JSONException {
        // The level letters are the codes JavaScript sends at index 0. "MIBCDV" is the tag used
        // when none is given.
        final String LEVEL_VERBOSE = "V";
        final String LEVEL_INFO = "I";
        final String LEVEL_WARNING = "W";
        final String LEVEL_ERROR = "E";
        final String LEVEL_DEBUG = "D";
        final String MIB_CORDOVA_TAG = "MIBCDV";

        // getString throws JSONException if any of the four positions is missing. That exception
        // leaves through the throws clause back into execute.
        String levelArgs = args.getString(0);
        String tagArgs = args.getString(1);
        String messageArgs = args.getString(2);
        String exceptionArgs = args.getString(3);

        if (MCDVHelpers.cdvArgsIsEmpty(levelArgs)) levelArgs = LEVEL_DEBUG;
        MIBLog.Level level = MIBLog.Level.DEBUG;
        // An unlisted letter hits the empty default and keeps the DEBUG value set just above. For
        // example, "W" gives WARN, while "X" gives DEBUG.
        switch (levelArgs) {
            case LEVEL_VERBOSE -> level = MIBLog.Level.VERBOSE;
            case LEVEL_INFO -> level = MIBLog.Level.INFO;
            case LEVEL_WARNING -> level = MIBLog.Level.WARN;
            case LEVEL_ERROR -> level = MIBLog.Level.ERROR;
            case LEVEL_DEBUG -> level = MIBLog.Level.DEBUG;
            default -> {
            }
        }
        if (MCDVHelpers.cdvArgsIsEmpty(tagArgs)) tagArgs = MIB_CORDOVA_TAG;
        if (MCDVHelpers.cdvArgsIsEmpty(messageArgs)) messageArgs = "";
        if (MCDVHelpers.cdvArgsIsEmpty(exceptionArgs)) exceptionArgs = null;
        Exception exception = null;
        // The text "null" and the empty string are both treated as no exception. Any other text is
        // wrapped as the message of a new Exception, which carries a native stack trace rather
        // than the JavaScript one.
        if (null != exceptionArgs && !"null".equals(exceptionArgs) && !"".equals(exceptionArgs)) {
            exception = new Exception(exceptionArgs);
        }
        // Queued through the SDK's remote log push service using the activity's base context, at
        // the level and tag resolved above.
        MIBRemoteLogServicePushLog.add(cordova.getActivity().getBaseContext(), level, tagArgs, messageArgs, exception);
    }

    //-------------------------------------------------------------------------------------------------
    // Lock Unlock vehicle and get vehicle info
    //-------------------------------------------------------------------------------------------------
    private void sendLockToVehicle(String cidpu) {
        Log.d(TAG, "sendLockToVehicle");
        // A missing vehicle is reported on _onCommandProcessedCallback. Otherwise lock is issued,
        // and its outcome is not sent through this method.
        MIBVehicle vehicle = getVehicleByCidpu(_onCommandProcessedCallback, cidpu);
        if (vehicle == null) {
            return;
        }
        vehicle.lock();
    }

    private void sendUnLockToVehicle(String cidpu) {
        Log.d(TAG, "sendLockToVehicle");
        MIBVehicle vehicle = getVehicleByCidpu(_onCommandProcessedCallback, cidpu);
        if (vehicle == null) {
            return;
        }
        // Issues unlock on the matched vehicle. The miss path is the same as for lock.
        vehicle.unlock();
    }

    private void getVehicleInfo(String cidpu) {
        Log.d(TAG, "getVehicleInfo");
        MIBVehicle vehicle = getVehicleByCidpu(_onCommandProcessedCallback, cidpu);
        if (vehicle == null) {
            return;
        }
        // Asks the vehicle for its sync data. The miss path matches lock and unlock.
        vehicle.requestSyncData();
    }

    //-------------------------------------------------------------------------------------------------
    // Remote access
    //-------------------------------------------------------------------------------------------------
    private void sendGetAPIRequest(final String url, final int maxRetry, final CallbackContext callbackContext) {
        Log.d(TAG, "sendGetApiRequest");
        // An anonymous subclass captures callbackContext. The request is answered from whichever
        // of onResponse or onErrorResponse the SDK calls when the request completes.
        MIBRequestGet request = new MIBRequestGet(cordova.getActivity().getBaseContext(), url) {
            @Override
            protected void onResponse(JSONObject responseData) {
                Log.d(TAG, responseData.toString());
                // The GET path builds and sends the PluginResult directly, while POST and PATCH go
                // through MCDVHelpers.returnPluginResult.
                PluginResult result = new PluginResult(PluginResult.Status.OK, responseData);
                callbackContext.sendPluginResult(result);
            }

            @Override
            protected void onErrorResponse(MIBException miberror) {
                Log.e(TAG, "request error : " + miberror.toJSON(), miberror);
                // The error payload is the exception's own toJSON output, not an MCDVError object.
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, miberror.toJSON());
                callbackContext.sendPluginResult(result);
            }
        };
        // maxRetry comes straight from JavaScript argument index 1.
        request.launch(maxRetry, 0);
    }

    private void sendPostAPIRequest(final String url, final int maxRetry, final JSONObject body, final CallbackContext callbackContext) {
        Log.d(TAG, "sendPostApiRequest: " + url);
        MIBRequestPost mibRequestPost = new MIBRequestPost(cordova.getActivity().getBaseContext(), url) {
            @Override
            protected void onResponse(JSONObject receivedData) {
                Log.d(TAG, "received data: " + receivedData.toString());
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, receivedData);
            }

            @Override
            protected void onErrorResponse(MIBException error) {
                Log.e(TAG, "request error: " + error.getMessage(), error);
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, error.toJSON());
            }
        };
        // The body comes from JavaScript argument index 2, and the retry count from index 1.
        mibRequestPost.launch(body, maxRetry, 0);
    }

    private void sendPatchAPIRequest(final String url, final int maxRetry, final JSONObject body, final CallbackContext callbackContext) {
        Log.d(TAG, "sendPatchApiRequest: " + url);
        MIBRequestPatch mibRequestPatch = new MIBRequestPatch(cordova.getActivity().getBaseContext(), url) {
            @Override
            protected void onResponse(JSONObject receivedData) {
                Log.d(TAG, "received data: " + receivedData.toString());
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, receivedData);
            }

            @Override
            protected void onErrorResponse(MIBException error) {
                Log.d(TAG, "request error: " + error.getMessage());
                // As for GET and POST, errors are delivered with status ERROR carrying the
                // exception JSON.
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, error.toJSON());
            }
        };
        mibRequestPatch.launch(body, maxRetry, 0);
    }

    //-------------------------------------------------------------------------------------------------
    // Configuration
    //-------------------------------------------------------------------------------------------------
    private void setCommandVehicleTimeOut(int timeOut, CallbackContext callbackContext) {
        // Stored in the static MIBManager.Configuration and read back by getMIBSDKConfiguration as
        // commandVehicleTimeOut. This setter cannot fail, so it always answers OK.
        MIBManager.Configuration.setCommandVehicleTimeOut(timeOut);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    /**
     * Not supported on Android: always answers NOT_IMPLEMENTED.
     */
    private void setDisableBleScanWhenAppInBackground(boolean disableScan, CallbackContext callbackContext) {
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.NOT_IMPLEMENTED, null));
    }

    private void setCommandVehicleMaxRetry(int maxRetry, CallbackContext callbackContext) {
        // Same pattern as the timeout setter. The value is read back as commandVehicleMaxRetry.
        MIBManager.Configuration.setCommandVehicleMaxRetry(maxRetry);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setDelayWaitForVehicleReady(int timeInMilliseconds, CallbackContext callbackContext) {
        MIBManager.Configuration.setDelayWaitForVehicleReady(timeInMilliseconds);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setTaInstallationTimeOut(int timeOut, CallbackContext callbackContext) {
        MIBManager.Configuration.setTaInstallationTimeOut(timeOut);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setVehicleOutOfRangeDelay(int timeDelay, CallbackContext callbackContext) {
        MIBManager.Configuration.setVehicleOutOfRangeDelay(timeDelay);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setRequestDataVehicleMaxRetry(int maxRetry, CallbackContext callbackContext) {
        // Read back under the key commandRequestDataVehicleMaxRetry, whose name differs from this
        // setter's name.
        MIBManager.Configuration.setRequestDataVehicleMaxRetry(maxRetry);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setMaxDelayToRefreshSyncDataCache(int maxDelayToRefreshSyncDataCache, CallbackContext callbackContext) {
        MIBManager.Configuration.setMaxDelayToRefreshSyncDataCache(maxDelayToRefreshSyncDataCache);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setDelayRemoteLogForeground(int delay, CallbackContext callbackContext) {
        try {
            // May throw MIBException. The return in the catch keeps the OK result from following
            // the error result.
            MIBManager.Configuration.setDelayRemoteLogForeground(delay);
        } catch (MIBException miberror) {
            MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, miberror.toJSON());
            return;
        }
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setDelayRemoteLogBackground(int delay, CallbackContext callbackContext) {
        try {
            MIBManager.Configuration.setDelayRemoteLogBackground(delay);
        } catch (MIBException mibError) {
            MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, mibError.toJSON());
            return;
        }
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void getMIBSDKConfiguration(CallbackContext callbackContext) {
        // Collects ten Configuration values under fixed key names that JavaScript reads. Each key
        // mirrors one of the setters above.
        JSONObject configMap = new JSONObject();
        try {
            configMap.put("commandVehicleTimeOut", MIBManager.Configuration.getCommandVehicleTimeOut());
            configMap.put("commandVehicleMaxRetry", MIBManager.Configuration.getCommandVehicleMaxRetry());
            configMap.put("commandRequestDataVehicleMaxRetry", MIBManager.Configuration.getRequestDataVehicleMaxRetry());
            configMap.put("delayWaitForVehicleReady", MIBManager.Configuration.getDelayWaitForVehicleReady());
            configMap.put("taInstallationTimeOut", MIBManager.Configuration.getTaInstallationTimeOut());
            configMap.put("vehicleOutOfRangeDelay", MIBManager.Configuration.getVehicleOutOfRangeDelay());
            configMap.put("maxDelayToRefreshSyncDataCache", MIBManager.Configuration.getMaxDelayToRefreshSyncDataCache());
            configMap.put("delayRemoteLogForeground", MIBManager.Configuration.getDelayRemoteLogForeground());
            configMap.put("delayRemoteLogBackground", MIBManager.Configuration.getDelayRemoteLogBackground());
            configMap.put("runCommandAfterMandatorySynchronization", MIBManager.Configuration.getRunCommandAfterMandatorySynchronization());
            // Sent only after every put has succeeded. A JSONException skips it and sends a
            // JSON_ERROR result instead, so exactly one result goes out.
            MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, configMap);
        } catch (JSONException e) {
            Log.e(TAG, ":getMIBSDKConfiguration json error", e);
            MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.JSON_ERROR, e));
        }
    }

    //-------------------------------------------------------------------------------------------------
    // Bluetooth scan
    //-------------------------------------------------------------------------------------------------
    private void startBleScan() {
        try {
            // A MIBException is only logged. The caller in execute answers OK whatever happens
            // here.
            _mibManager.startBleScan();
        } catch (MIBException mibError) {
            Log.e(TAG, "startBleScan: MIB error", mibError);
        }
    }

    private void stopBleScan() {
        try {
            // Errors are handled as in startBleScan: logged, not reported to JavaScript.
            _mibManager.stopBleScan();
        } catch (MIBException mibError) {
            Log.e(TAG, "stopBleScan: MIB error", mibError);
        }
    }
}
