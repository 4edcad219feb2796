// Stand-in for the MIB SDK (vendor SDK that drives a vehicle's Smart key and the MIB servers): written from
// MCDVPlugin's calls, not the vendor's code. See README.md.
package com.obvobex.sdk;

public class MIBEnv {

    /** Each environment's URL comes from the system property mib.env.NAME.url, this machine by default. */
    public enum MIBEnvironment {
        prod, preprod, test, undefined;

        public String getUrl() {
            return System.getProperty("mib.env." + name() + ".url", "http://localhost:8080/mib/" + name());
        }
    }
}
