/*
 * Checks that starting the app makes Cordova create each plugin named in config.xml with the
 * expected class. It also checks that MCDVPlugin and InBlueStoragePlugin answer a first call.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvobex.cordova.plugin.MCDVPlugin;

import org.apache.cordova.geolocation.Geolocation;
import org.apache.cordova.plugin.InBlueStoragePlugin;
import org.junit.Test;

/** The app's start: `mvn test -Dtest=AppStartTest` prints what Cordova created and a plugin's answer. */
public class AppStartTest extends AppTestBase {

    @Test
    public void cordovaCreatesThePluginsOfConfigXml() throws Exception {
        for (String feature : new String[] {"MCDVPlugin", "InBlueStoragePlugin", "Geolocation"}) {
            System.out.println("Cordova feature " + feature + " -> " + plugin(feature).getClass().getName());
        }
        assertTrue(plugin("MCDVPlugin") instanceof MCDVPlugin);
        assertTrue(plugin("InBlueStoragePlugin") instanceof InBlueStoragePlugin);
        assertTrue(plugin("Geolocation") instanceof Geolocation);
        Recorder version = mib("getInblueSDKVersion");
        System.out.println("getInblueSDKVersion -> " + version.message());
        assertTrue(version.ok());
        // The message is the JSON encoding of a string, hence the surrounding quotes.
        assertEquals("\"4.7.2\"", version.message());
        // Only printed, not asserted, so the encrypted text can be inspected.
        System.out.println("encryptAES(\"hello\") -> " + exec("InBlueStoragePlugin", "encryptAES", "hello").message());
    }
}
