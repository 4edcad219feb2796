// Stand-in for the MIB SDK (vendor SDK that drives a vehicle's Smart key and the MIB servers): written from
// MCDVPlugin's calls, not the vendor's code. See README.md.
package com.obvobex.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The vehicles known to the SDK, by cidpu. */
public class MIBVehicleTable {

    final Map<String, MIBVehicle> vehicles = new ConcurrentHashMap<>();

    public Collection<MIBVehicle> getValues() {
        return new ArrayList<>(vehicles.values());
    }

    public MIBVehicleTable getVehiclesAtProximity() {
        MIBVehicleTable atProximity = new MIBVehicleTable();
        for (MIBVehicle vehicle : vehicles.values()) {
            if (vehicle.atProximity) {
                atProximity.vehicles.put(vehicle.getCidpu(), vehicle);
            }
        }
        return atProximity;
    }

    public MIBVehicle lookForVehicleWithCidpu(String cidpu) {
        return cidpu == null ? null : vehicles.get(cidpu);
    }
}
