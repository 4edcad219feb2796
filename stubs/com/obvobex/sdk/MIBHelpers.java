// Stand-in for the MIB SDK (vendor SDK that drives a vehicle's Smart key and the MIB servers): written from
// MCDVPlugin's calls, not the vendor's code. See README.md.
package com.obvobex.sdk;

import android.content.Context;

public class MIBHelpers {

    /** Deletes the TA and destroys the service; the app's process is left to the caller. */
    public static void deleteTaAndStopApp(Context context) {
        try {
            MIBManager.getInstance().deleteTa();
        } catch (MIBException e) {
            MIBLog.log(MIBLog.Level.WARN, "MIBHelpers", "deleteTaAndStopApp: " + e.getMessage(), e);
        }
        MIBManager.destroyService(() -> {});
    }
}
