// Stand-in for the MIB SDK (vendor SDK that drives a vehicle's Smart key and the MIB servers): written from
// MCDVPlugin's calls, not the vendor's code. See README.md.
package com.obvobex.sdk;

import android.content.Context;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MIBRemoteLogServicePushLog {

    /** Entries waiting for the remote log service, which this stand-in does not rebuild. */
    static final Queue<String> PENDING = new ConcurrentLinkedQueue<>();

    public static void add(Context context, MIBLog.Level level, String tag, String message, Exception exception) {
        PENDING.add(level + "/" + tag + ": " + message + (exception == null ? "" : " " + exception));
        MIBLog.log(level, tag, message, exception);
    }
}
