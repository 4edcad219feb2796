// Stand-in for the MIB SDK (vendor SDK that drives a vehicle's Smart key and the MIB servers): written from
// MCDVPlugin's calls, not the vendor's code. See README.md.
package com.obvobex.sdk;

import android.util.Log;

public class MIBLog {

    public enum Level {
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

        private final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    /** Lines at or above the verbosity given at init go to android.util.Log and to the listener's onLog. */
    static void log(Level level, String tag, String message, Throwable exception) {
        MIBManager manager = MIBManager.getInstance();
        if (level.compareTo(manager.verbosity) < 0) {
            return;
        }
        Log.println(level.priority, tag, exception == null ? message : message + "\n" + Log.getStackTraceString(exception));
        if (manager.listener != null) {
            manager.listener.onLog(level, tag, message);
        }
    }
}
