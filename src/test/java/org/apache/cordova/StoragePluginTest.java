/*
 * Checks the storage plugin's AES actions: encryptAES output must be Base64 and must decrypt back,
 * while bad cipher text and unknown actions are refused.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class StoragePluginTest extends AppTestBase {

    /**
     * Different plaintexts give different ciphertexts, and trim lets surrounding whitespace pass
     * the Base64 pattern.
     */
    @Test
    public void encryptedTextDecryptsBack() throws Exception {
        String first = (String) exec("InBlueStoragePlugin", "encryptAES", "secret one").value();
        String second = (String) exec("InBlueStoragePlugin", "encryptAES", "another secret").value();
        assertNotEquals(first, second);
        assertTrue(first.trim().matches("[A-Za-z0-9+/=]+"));
        assertEquals("secret one", exec("InBlueStoragePlugin", "decryptAES", first).value());
        assertEquals("another secret", exec("InBlueStoragePlugin", "decryptAES", second).value());
    }

    @Test
    public void notACipherTextOrAnUnknownActionIsRefused() throws Exception {
        // Bad input fails through a non-OK result, while an unknown action makes execute itself
        // return false.
        assertFalse(exec("InBlueStoragePlugin", "decryptAES", "bm90IGNpcGhlcg==").ok());
        assertFalse(plugin("InBlueStoragePlugin").execute("rot13", new JSONArray(), new Recorder()));
    }
}
