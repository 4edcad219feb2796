// Stand-in for the MIB SDK (vendor SDK that drives a vehicle's Smart key and the MIB servers): written from
// MCDVPlugin's calls, not the vendor's code. See README.md.
package com.obvobex.sdk;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** A vehicle whose Smart key was scanned: its last ScanInfo, whether it is at proximity, its lock state. */
public class MIBVehicle {

    private final String cidpu;
    private ScanInfo scanInfo;
    boolean atProximity;
    private boolean locked;
    private boolean synchronizationAwaited = true;

    MIBVehicle(String cidpu) {
        this.cidpu = cidpu;
    }

    void scanned(ScanInfo scanInfo) {
        this.scanInfo = scanInfo;
        locked = scanInfo.isLocked();
        atProximity = true;
    }

    public String getCidpu() {
        return cidpu;
    }

    public void lock() {
        command("lock", true);
    }

    public void unlock() {
        command("unlock", false);
    }

    /** Reads the vehicle's data, which starts with a time synchronisation (mocked when the manager says so). */
    public void requestSyncData() {
        command("requestSyncData", null);
    }

    public boolean hasSynchronizationAwaited() {
        return synchronizationAwaited;
    }

    private void command(String command, Boolean lock) {
        MIBListener listener = MIBManager.getInstance().listener;
        if (!atProximity) {
            listener.onCommandProcessed(this, command, new MIBException(MIBException.Name.VEHICLE_NOT_AT_PROXIMITY,
                    "Vehicle " + cidpu + " is not at proximity", null));
            return;
        }
        listener.onCommandSent(this, command);
        MIBException error = null;
        if (lock != null) {
            locked = lock;
        } else {
            listener.onVehicleTimeSynchronizing(this);
            error = MIBManager.getInstance().timeSynchronizationError();
            synchronizationAwaited &= error != null;
            listener.onVehicleTimeSynchronizationEnded(this, error);
        }
        listener.onCommandProcessed(this, command, error);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("cidpu", cidpu).put("atProximity", atProximity).put("locked", locked)
                    .put("trunkOpened", scanInfo.isTrunkOpened()).put("trunkLocked", scanInfo.isTrunkLocked())
                    .put("anyDoorOpened", scanInfo.isAnyDoorOpened()).put("ignitionOn", scanInfo.isIgnitionON())
                    .put("hoodAjar", scanInfo.isHoodAjar()).put("engineStatus", String.valueOf(scanInfo.getEngineStatus()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
