/*
 * Drives the plugin's vehicle actions through mib calls and plays Smart keys by calling
 * MIBManager.onSmartKeyScanned directly. Each callback setter returns a Recorder that keeps every
 * later result, so tests read its last result or count its results. The stub takes scans only
 * while the BLE scan runs, so tests start the scan first. Stopping the scan takes vehicles out of
 * proximity but keeps them in the table.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.obvobex.sdk.MIBManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class MCDVPluginVehicleTest extends AppTestBase {

    private Recorder scanStatus;

    /**
     * The stub's startBleScan throws NOT_INITIALIZED before an init and BLE_DISABLED while the
     * default adapter is off, so this method sets up both.
     */
    @Before
    public void initialize() throws Exception {
        initializeSdk("token-1", "", "prod", "debug");
        initializeUser("", "push-1");
        scanStatus = mib("setOnBleScanStatusCallback");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Engine byte 2 reads back as RUNNING in the vehicle JSON, and the door, trunk and hood flags
     * stay at the builder's false defaults.
     */
    private static void scan(String cidpu, boolean locked, boolean ignitionOn) {
        MIBManager.getInstance().onSmartKeyScanned(cidpu,
                new ScanInfo.Builder().setLockStatus(locked).setIgnitionStatus(ignitionOn).setEngineStatus((byte) 2).build());
    }

    private JSONObject vehicle(String cidpu) throws Exception {
        return mib("getVehicleByTransceiverId", cidpu).json();
    }

    @Test
    public void bleScanFollowsBluetooth() throws Exception {
        assertEquals(true, mib("isBLEEnabledOnMobile").value());
        assertTrue(mib("startBleScan").ok());
        assertEquals(true, mib("isBleScanStarted").value());
        assertEquals(true, scanStatus.value());
        mib("stopBleScan");
        assertEquals(false, mib("isBleScanStarted").value());
        assertEquals(false, scanStatus.value());

        // The call still answers OK, but the stub throws BLE_DISABLED before it sets its flag or
        // calls onBleScanStatus, so the status channel keeps its two results.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(false, mib("isBLEEnabledOnMobile").value());
        assertTrue(mib("startBleScan").ok());
        assertEquals(false, mib("isBleScanStarted").value());
        assertEquals(2, scanStatus.results.size());
    }

    @Test
    public void scannedSmartKeysBecomeVehicles() throws Exception {
        Recorder added = mib("setOnVehicleAddedCallback");
        Recorder updated = mib("setOnVehicleUpdatedCallback");
        // The stub drops scans until startBleScan, so nothing is added.
        scan("A1", true, false);
        assertTrue(added.results.isEmpty());
        mib("startBleScan");
        scan("A1", true, false);
        scan("B2", false, true);
        assertEquals(2, added.results.size());
        assertEquals("B2", added.json().getString("cidpu"));
        // A1 is known now, so this scan is an update that carries the new unlocked state,
        // atProximity true and RUNNING.
        scan("A1", false, false);
        assertEquals("{\"cidpu\":\"A1\",\"atProximity\":true,\"locked\":false,\"trunkOpened\":false,\"trunkLocked\":false,"
                + "\"anyDoorOpened\":false,\"ignitionOn\":false,\"hoodAjar\":false,\"engineStatus\":\"RUNNING\"}",
                updated.message());
        assertEquals(updated.message(), vehicle("A1").toString());
        assertTrue(vehicle("B2").getBoolean("ignitionOn"));
        assertEquals(2, new JSONArray(mib("getAllVehicles").message()).length());
        assertEquals(2, new JSONArray(mib("getScannedVehicles").message()).length());

        // The stub's stopBleScan clears atProximity on each vehicle but keeps the table, so the
        // scanned vehicles drop to none while all vehicles stay at two.
        mib("stopBleScan");
        assertEquals("[]", mib("getScannedVehicles").message());
        JSONArray all = new JSONArray(mib("getAllVehicles").message());
        assertEquals(2, all.length());
        assertFalse(all.getJSONObject(0).getBoolean("atProximity") || all.getJSONObject(1).getBoolean("atProximity"));
        Recorder unknown = mib("getVehicleByTransceiverId", "Z9");
        assertFalse(unknown.ok());
        assertEquals("UNKNOWN_VEHICLE", unknown.json().getString("name"));
    }

    @Test
    public void commandsReachVehiclesAtProximity() throws Exception {
        Recorder ready = mib("setOnCommandReadyToSentCallback");
        Recorder sent = mib("setOnCommandSentCallback");
        Recorder processed = mib("setOnCommandProcessedCallback");
        mib("startBleScan");
        assertEquals(false, mib("isReadyToSendCommand").value());
        // The first scan puts A1 at proximity, and that is when the stub fires
        // onCommandReadyToSent.
        scan("A1", false, false);
        assertEquals("A1", ready.json().getString("cidpu"));
        assertEquals(true, mib("isReadyToSendCommand").value());

        assertTrue(mib("sendLockToVehicle", "A1").ok());
        assertEquals("lock", sent.json().getString("command"));
        assertEquals("A1", sent.json().getJSONObject("vehicle").getString("cidpu"));
        assertFalse(processed.json().has("error"));
        assertTrue(processed.json().getJSONObject("vehicle").getBoolean("locked"));
        assertTrue(vehicle("A1").getBoolean("locked"));
        mib("sendUnlockToVehicle", "A1");
        assertFalse(vehicle("A1").getBoolean("locked"));
        // getVehicleInfo goes out as requestSyncData, the third command sent after lock and
        // unlock.
        assertTrue(mib("getVehicleInfo", "A1").ok());
        assertEquals("requestSyncData", processed.json().getString("command"));
        assertEquals(3, sent.results.size());

        // Out of proximity the lock is refused with VEHICLE_NOT_AT_PROXIMITY, the state stays
        // unlocked and no command is sent.
        mib("stopBleScan");
        assertEquals(false, mib("isReadyToSendCommand").value());
        mib("sendLockToVehicle", "A1");
        assertEquals("VEHICLE_NOT_AT_PROXIMITY", processed.json().getJSONObject("error").getString("name"));
        assertFalse(vehicle("A1").getBoolean("locked"));
        // For an unknown vehicle the call still answers OK, and only the processed channel gets
        // the error, with no vehicle.
        assertTrue(mib("sendUnlockToVehicle", "Z9").ok());
        assertEquals("{\"error\":{\"name\":\"UNKNOWN_VEHICLE\",\"message\":\"Unknown vehicle\"}}", processed.message());
        assertEquals(3, sent.results.size());
    }

    @Test
    public void timeSynchronizationEndsWithTheMockedError() throws Exception {
        Recorder synchronizing = mib("setOnVehicleTimeSynchronizingCallback");
        Recorder ended = mib("setOnVehicleTimeSynchronizationEndedCallback");
        mib("startBleScan");
        scan("A1", false, false);
        assertEquals(true, mib("hasSynchronizationAwaited", "A1").value());

        // The stub's timeSynchronizationError gives the message "Time synchronization failed" and
        // a detail made of "mocked " plus the mock error, here MIB_API_CONNECTION_ERROR. The
        // result joins the two under the name MIB_API_NETWORK_ERROR.
        assertTrue(mib("enableMockTimeSynchronization", true, false, "NETWORK_OFFLINE").ok());
        mib("getVehicleInfo", "A1");
        assertEquals("A1", synchronizing.json().getString("cidpu"));
        JSONObject error = ended.json().getJSONObject("error");
        assertEquals("MIB_API_NETWORK_ERROR", error.getString("name"));
        assertEquals("Time synchronization failed.Detail: mocked MIB_API_CONNECTION_ERROR", error.getString("message"));
        assertEquals(true, mib("hasSynchronizationAwaited", "A1").value());

        // An unknown option is refused and the earlier mock stays on, so the next synchronisation
        // fails the same way.
        assertFalse(mib("enableMockTimeSynchronization", true, false, "SOMETIMES").ok());
        mib("getVehicleInfo", "A1");
        assertEquals("MIB_API_NETWORK_ERROR", ended.json().getJSONObject("error").getString("name"));

        // With NO_ERROR the stub returns no error, so the vehicle stops awaiting. Each of the
        // three getVehicleInfo calls started one synchronisation.
        mib("enableMockTimeSynchronization", true, false, "NO_ERROR");
        mib("getVehicleInfo", "A1");
        assertFalse(ended.json().has("error"));
        assertEquals(3, synchronizing.results.size());
        assertEquals(false, mib("hasSynchronizationAwaited", "A1").value());
        Recorder absent = mib("hasSynchronizationAwaited", "B2");
        assertFalse(absent.ok());
        assertEquals("No detected vehicle with cidpu: B2", absent.value());
    }

    @Test
    public void keyTimeRangeChangesReachTheirChannels() throws Exception {
        Recorder expired = mib("setOnKeyTimeRangeExpired");
        Recorder available = mib("setOnKeyTimeRangeAvailable");
        mib("startBleScan");
        scan("A1", false, false);
        // The stub routes true to onKeyTimeRangeAvailable and false to onKeyTimeRangeExpired, and
        // it ignores a cidpu that is not in the table, so each channel gets one result.
        MIBManager.getInstance().onKeyTimeRangeChanged("A1", false);
        MIBManager.getInstance().onKeyTimeRangeChanged("A1", true);
        MIBManager.getInstance().onKeyTimeRangeChanged("Z9", false);
        assertEquals(1, expired.results.size());
        assertEquals(1, available.results.size());
        // keepCallback stays true, so the same JavaScript callback can receive later changes.
        for (Recorder channel : new Recorder[] {expired, available}) {
            assertEquals(vehicle("A1").toString(), channel.message());
            assertTrue(channel.last().getKeepCallback());
        }
    }

    @Test
    public void deletingTheTaRemovesTheVehicles() throws Exception {
        Recorder removed = mib("setOnVehicleRemovedCallback");
        mib("startBleScan");
        scan("A1", false, false);
        scan("B2", false, false);
        // The stub's deleteTa removes each vehicle and fires onVehicleRemoved for it, so two
        // vehicles give two removals.
        mib("deleteTa");
        assertEquals(2, removed.results.size());
        assertEquals("[]", mib("getAllVehicles").message());
    }
}
