// Stand-in for the MIB SDK (vendor SDK that drives a vehicle's Smart key and the MIB servers): written from
// MCDVPlugin's calls, not the vendor's code. It keeps the SDK's state here; the Smart key is played through
// onSmartKeyScanned. See README.md.
package com.obvobex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.serverManager.pushmanager.DeploymentAuthorization;
import com.jallazo.inblue.sdk.serverManager.pushmanager.DeploymentRequest;
import com.jallazo.inblue.sdk.serverManager.pushmanager.KeyAvailable;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;

import io.reactivex.disposables.Disposable;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class MIBManager {

    private static final String TAG = "MIBManager";
    private static final String PREFERENCES = "mib_sdk";
    private static final String UNIQUE_APP_ON_DEVICE_ID = "unique_app_on_device_id";
    private static final String TA_VERSION = "1.0.0";
    private static final MIBManager INSTANCE = new MIBManager();
    static volatile String mibFsUserToken;

    MIBListener listener;
    MIBLog.Level verbosity = MIBLog.Level.DEBUG;
    private Context context;
    private String spCode;
    private String token;
    private MIBEnv.MIBEnvironment env;
    private boolean initialized;
    private boolean taInstalled;
    private boolean bleScanStarted;
    private String ibAppInstallationId;
    private String sessionId;
    private String platformId;
    private boolean mockTimeSynchronization;
    private MIBVehicleTimeSynchroInblueMock.Error mockError = MIBVehicleTimeSynchroInblueMock.Error.NO_ERROR;
    private final MIBVehicleTable vehicles = new MIBVehicleTable();
    private final PushManager pushManager = new PushManager();
    private Disposable pushes;

    public static MIBManager getInstance() {
        return INSTANCE;
    }

    public static String getInblueSDKVersion() {
        return "4.7.2";
    }

    public String getMibSDKVersion() {
        return "2.3.0";
    }

    public static void setMibFsUserToken(String token) {
        mibFsUserToken = token;
    }

    /** Stops the service and forgets every init, user and vehicle, then runs onDestroyed. */
    public static void destroyService(Runnable onDestroyed) {
        synchronized (INSTANCE) {
            INSTANCE.stopPushes();
            INSTANCE.listener = null;
            INSTANCE.context = null;
            INSTANCE.spCode = null;
            INSTANCE.token = null;
            INSTANCE.env = null;
            INSTANCE.initialized = false;
            INSTANCE.taInstalled = false;
            INSTANCE.bleScanStarted = false;
            INSTANCE.sessionId = null;
            INSTANCE.platformId = null;
            INSTANCE.mockTimeSynchronization = false;
            INSTANCE.vehicles.vehicles.clear();
        }
        onDestroyed.run();
    }

    public void init(MIBListener listener, Context context, String spCode, String appPushName, MIBEnv.MIBEnvironment env,
                     MIBLog.Level verbosity, Boolean isMibLogFileEnabled, Boolean enableRemoteLog,
                     Boolean enableRemoteLogBackground, String remoteLogNotificationIconName,
                     String remoteLogNotificationChannelTitle, String remoteLogNotificationTitle,
                     String remoteLogNotificationMessage) throws MIBException {
        if (isBlank(spCode)) {
            throw new MIBException(MIBException.Name.INVALID_ARGUMENT, "An spCode or a token is needed", null);
        }
        start(listener, context, spCode, null, env, verbosity);
    }

    public void init(MIBListener listener, Context context, String token, MIBEnv.MIBEnvironment env,
                     MIBLog.Level verbosity, Boolean enableRemoteLog, Boolean isMibLogFileEnabled,
                     Boolean enableRemoteLogBackground, String remoteLogNotificationIconName,
                     String remoteLogNotificationChannelTitle, String remoteLogNotificationTitle,
                     String remoteLogNotificationMessage) throws MIBException {
        start(listener, context, null, token, env, verbosity);
    }

    /** Runs the last init again with its arguments. */
    public void retryInit() throws MIBException {
        if (listener == null) {
            throw new MIBException(MIBException.Name.NOT_INITIALIZED, "No init to retry", null);
        }
        start(listener, context, spCode, token, env, verbosity);
    }

    private synchronized void start(MIBListener listener, Context context, String spCode, String token,
                                    MIBEnv.MIBEnvironment env, MIBLog.Level verbosity) {
        stopPushes();
        this.listener = listener;
        this.context = context;
        this.spCode = spCode;
        this.token = token;
        this.env = env;
        this.verbosity = verbosity;
        if (ibAppInstallationId == null) {
            ibAppInstallationId = UUID.randomUUID().toString();
        }
        sessionId = UUID.randomUUID().toString();
        installTa();
        initialized = true;
        pushes = pushManager.startReceiving(context).subscribe(push -> listener.onPushReceived(toJSON(push)));
        MIBLog.log(MIBLog.Level.INFO, TAG, "init ended on " + env.getUrl(), null);
        listener.onInitLibEnded();
    }

    private static JSONObject toJSON(Object push) throws Exception {
        if (push instanceof DeploymentRequest) {
            return new JSONObject().put("type", "ta_deployment_request").put("token", ((DeploymentRequest) push).getToken());
        }
        if (push instanceof DeploymentAuthorization) {
            DeploymentAuthorization authorization = (DeploymentAuthorization) push;
            return new JSONObject().put("type", "ta_deployment_authorization")
                    .put("consent", authorization.getConsent()).put("token", authorization.getToken());
        }
        if (push instanceof KeyAvailable) {
            return new JSONObject().put("type", "key_available").put("token", ((KeyAvailable) push).getToken());
        }
        return new JSONObject().put("type", "ta_operation_available");
    }

    private void stopPushes() {
        if (pushes != null) {
            pushes.dispose();
            pushManager.stopReceiving(context);
            pushes = null;
        }
    }

    private void installTa() {
        listener.onTaInstalling();
        taInstalled = true;
        listener.onTaInstallationEnded();
        listener.onTaReady();
    }

    private void checkInitialized() throws MIBException {
        if (!initialized) {
            throw new MIBException(MIBException.Name.NOT_INITIALIZED, "The SDK is not initialized", null);
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty() || "null".equals(value);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initializeUser(String pushId, boolean isUserOrDeviceChanged, int pushIdOptionTimeOutSeconds) throws MIBException {
        checkInitialized();
        if (isBlank(pushId)) {
            throw new MIBException(MIBException.Name.INVALID_ARGUMENT, "No push id", null);
        }
        platformId = UUID.randomUUID().toString();
        listener.onInitializeUserEnded();
    }

    public void initializeUser(String userId, Map<String, String> userAttributes, JSONObject extras, String pushId,
                               boolean isUserOrDeviceChanged, boolean remoteSynchro, int pushIdOptionTimeOutSeconds)
            throws MIBException {
        initializeUser(pushId, isUserOrDeviceChanged, pushIdOptionTimeOutSeconds);
    }

    public void reinitializeTA() throws MIBException {
        checkInitialized();
        installTa();
    }

    /** The keys go with the TA: every vehicle leaves the table. */
    public void deleteTa() throws MIBException {
        if (!taInstalled) {
            throw new MIBException(MIBException.Name.TA_NOT_INSTALLED, "No TA to delete", null);
        }
        taInstalled = false;
        for (MIBVehicle vehicle : vehicles.getValues()) {
            vehicles.vehicles.remove(vehicle.getCidpu());
            listener.onVehicleRemoved(vehicle, vehicles);
        }
    }

    public boolean isTAInstalled() {
        return taInstalled;
    }

    public String getTAVersion() {
        return taInstalled ? TA_VERSION : null;
    }

    public boolean isBLEEnabledOnMobile() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void startBleScan() throws MIBException {
        checkInitialized();
        if (!isBLEEnabledOnMobile()) {
            throw new MIBException(MIBException.Name.BLE_DISABLED, "Bluetooth is off", null);
        }
        bleScanStarted = true;
        listener.onBleScanStatus(true);
    }

    /** Stopping the scan takes every vehicle out of proximity. */
    public void stopBleScan() throws MIBException {
        checkInitialized();
        bleScanStarted = false;
        for (MIBVehicle vehicle : vehicles.getValues()) {
            vehicle.atProximity = false;
        }
        listener.onBleScanStatus(false);
    }

    public boolean isBleScanStarted() {
        return bleScanStarted;
    }

    /**
     * The doorway that plays the Smart key: a key with this cidpu notified scanInfo. Taken only while the scan
     * runs; the vehicle joins the table at proximity and is ready for commands.
     */
    public synchronized void onSmartKeyScanned(String cidpu, ScanInfo scanInfo) {
        if (!bleScanStarted) {
            return;
        }
        MIBVehicle vehicle = vehicles.lookForVehicleWithCidpu(cidpu);
        boolean known = vehicle != null;
        if (!known) {
            vehicle = new MIBVehicle(cidpu);
            vehicles.vehicles.put(cidpu, vehicle);
        }
        boolean wasReady = vehicle.atProximity;
        vehicle.scanned(scanInfo);
        if (known) {
            listener.onVehicleUpdated(vehicle, vehicles);
        } else {
            listener.onVehicleAdded(vehicle, vehicles);
        }
        if (!wasReady) {
            listener.onCommandReadyToSent(vehicle);
        }
    }

    /**
     * The doorway that plays the MIB platform's key validity: the key of the vehicle with this cidpu entered
     * (available) or left its time range. Taken only for a vehicle in the table, once the SDK is initialised.
     */
    public synchronized void onKeyTimeRangeChanged(String cidpu, boolean available) {
        MIBVehicle vehicle = vehicles.lookForVehicleWithCidpu(cidpu);
        if (listener == null || vehicle == null) {
            return;
        }
        if (available) {
            listener.onKeyTimeRangeAvailable(vehicle);
        } else {
            listener.onKeyTimeRangeExpired(vehicle);
        }
    }

    public MIBVehicleTable getAllVehicles() {
        return vehicles;
    }

    public boolean isReadyToSendCommand() {
        return !vehicles.getVehiclesAtProximity().vehicles.isEmpty();
    }

    public void refreshKeys() {
        if (listener != null) {
            listener.onRefreshKeys(platformId == null
                    ? new MIBException(MIBException.Name.NOT_INITIALIZED, "No user is initialized", null) : null);
        }
    }

    public void enableMockTimeSynchronization(boolean enable, boolean ignoreDateThreshold,
                                              MIBVehicleTimeSynchroInblueMock.Error error) {
        mockTimeSynchronization = enable;
        mockError = error;
    }

    /** What a time synchronisation ends with: the mock's error when the mock is on, else none. */
    MIBException timeSynchronizationError() {
        if (!mockTimeSynchronization || mockError == MIBVehicleTimeSynchroInblueMock.Error.NO_ERROR) {
            return null;
        }
        return new MIBException(MIBException.Name.valueOf(mockError.name()), "Time synchronization failed", "mocked " + mockError);
    }

    public String getIbAppInstallationId() {
        return ibAppInstallationId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getUniqueAppOnDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(UNIQUE_APP_ON_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(UNIQUE_APP_ON_DEVICE_ID, id).apply();
        }
        return id;
    }

    public String getSpCode() {
        return spCode;
    }

    public String getEnvUrl() {
        return env == null ? null : env.getUrl();
    }

    /** SDK settings; they outlive destroyService. */
    public static class Configuration {
        private static int commandVehicleTimeOut = 10000;
        private static int commandVehicleMaxRetry = 3;
        private static int requestDataVehicleMaxRetry = 3;
        private static int delayWaitForVehicleReady = 2000;
        private static int taInstallationTimeOut = 60000;
        private static int vehicleOutOfRangeDelay = 10000;
        private static int maxDelayToRefreshSyncDataCache = 60000;
        private static int delayRemoteLogForeground = 60;
        private static int delayRemoteLogBackground = 900;
        private static boolean runCommandAfterMandatorySynchronization;

        public static int getCommandVehicleTimeOut() {
            return commandVehicleTimeOut;
        }

        public static void setCommandVehicleTimeOut(int timeOut) {
            commandVehicleTimeOut = timeOut;
        }

        public static int getCommandVehicleMaxRetry() {
            return commandVehicleMaxRetry;
        }

        public static void setCommandVehicleMaxRetry(int maxRetry) {
            commandVehicleMaxRetry = maxRetry;
        }

        public static int getRequestDataVehicleMaxRetry() {
            return requestDataVehicleMaxRetry;
        }

        public static void setRequestDataVehicleMaxRetry(int maxRetry) {
            requestDataVehicleMaxRetry = maxRetry;
        }

        public static int getDelayWaitForVehicleReady() {
            return delayWaitForVehicleReady;
        }

        public static void setDelayWaitForVehicleReady(int timeInMilliseconds) {
            delayWaitForVehicleReady = timeInMilliseconds;
        }

        public static int getTaInstallationTimeOut() {
            return taInstallationTimeOut;
        }

        public static void setTaInstallationTimeOut(int timeOut) {
            taInstallationTimeOut = timeOut;
        }

        public static int getVehicleOutOfRangeDelay() {
            return vehicleOutOfRangeDelay;
        }

        public static void setVehicleOutOfRangeDelay(int timeDelay) {
            vehicleOutOfRangeDelay = timeDelay;
        }

        public static int getMaxDelayToRefreshSyncDataCache() {
            return maxDelayToRefreshSyncDataCache;
        }

        public static void setMaxDelayToRefreshSyncDataCache(int maxDelay) {
            maxDelayToRefreshSyncDataCache = maxDelay;
        }

        public static int getDelayRemoteLogForeground() {
            return delayRemoteLogForeground;
        }

        public static void setDelayRemoteLogForeground(int delay) throws MIBException {
            delayRemoteLogForeground = checkDelay(delay);
        }

        public static int getDelayRemoteLogBackground() {
            return delayRemoteLogBackground;
        }

        public static void setDelayRemoteLogBackground(int delay) throws MIBException {
            delayRemoteLogBackground = checkDelay(delay);
        }

        public static boolean getRunCommandAfterMandatorySynchronization() {
            return runCommandAfterMandatorySynchronization;
        }

        public static void setRunCommandAfterMandatorySynchronization(boolean run) {
            runCommandAfterMandatorySynchronization = run;
        }

        private static int checkDelay(int delay) throws MIBException {
            if (delay < 0) {
                throw new MIBException(MIBException.Name.INVALID_ARGUMENT, "A remote log delay can't be negative", String.valueOf(delay));
            }
            return delay;
        }
    }
}
