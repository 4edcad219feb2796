// Stand-in for the MIB SDK (vendor SDK that drives a vehicle's Smart key and the MIB servers): written from
// MCDVPlugin's calls, not the vendor's code. See README.md.
package com.obvobex.sdk;

public class MIBVehicleTimeSynchroInblueMock {

    /** The outcome a mocked time synchronisation ends with; each name but NO_ERROR is a MIBException.Name. */
    public enum Error {
        NO_ERROR, BLE_CNX_ERROR, MIB_API_CONNECTION_ERROR, MIB_API_TIMEOUT_ERROR, MIB_API_ERROR,
        VEHICLE_TIME_SYNCHRO_KEY_REMOVED, VEHICLE_TIME_SYNCHRO_TIMEOUT, VEHICLE_TIME_SYNCHRO_ERROR
    }
}
