// Stand-in for the MIB SDK (vendor SDK that drives a vehicle's Smart key and the MIB servers): written from
// MCDVPlugin's calls, not the vendor's code. See README.md.
package com.obvobex.sdk;

import org.json.JSONObject;

/** SDK events; an error argument is null on success. */
public interface MIBListener {
    void onInitLibEnded();

    void onInitializeUserEnded();

    void onBleScanStatus(boolean started);

    void onVehicleAdded(MIBVehicle vehicle, MIBVehicleTable vehicles);

    void onVehicleUpdated(MIBVehicle vehicle, MIBVehicleTable vehicles);

    void onVehicleRemoved(MIBVehicle vehicle, MIBVehicleTable vehicles);

    void onVehicleTimeSynchronizing(MIBVehicle vehicle);

    void onVehicleTimeSynchronizationEnded(MIBVehicle vehicle, MIBException error);

    void onCommandSent(MIBVehicle vehicle, String command);

    void onCommandReadyToSent(MIBVehicle vehicle);

    void onCommandProcessed(MIBVehicle vehicle, String command, MIBException error);

    void onKeyTimeRangeExpired(MIBVehicle vehicle);

    void onKeyTimeRangeAvailable(MIBVehicle vehicle);

    void onTaInstalling();

    void onTaInstallationEnded();

    void onTaReady();

    void onRefreshKeys(MIBException error);

    void onPushReceived(JSONObject push);

    void onLog(MIBLog.Level level, String tag, String message);
}
