/*
 * Cordova plugin offering two actions, encryptAES and decryptAES, which turn a string into Base64
 * AES-CBC ciphertext and back. execute reads the first argument and passes it, with the callback,
 * to the matching private method. That method reports the result through success, or the exception
 * message through error. Both methods build the key and IV from the same two constants, so
 * decryptAES reverses only output produced with them.
 */
package org.apache.cordova.plugin;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class InBlueStoragePlugin extends CordovaPlugin {
  private static final String encryptionKey = "YOUR_AES_KEY_16B"; // 16 bytes key for AES-128
  private static final String IV = "NNNJMYVEUQHEGWZL"; // Initialization Vector 16 bytes
  
    private void encryptAES(String data, CallbackContext callbackContext) {
        try {
            // Initialize the cipher in encryption mode
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key's length in UTF-8 bytes picks the AES variant; a length other than 16, 24 or
            // 32 makes init throw, which ends in callbackContext.error.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES"), 
                        new IvParameterSpec(IV.getBytes("UTF-8")));
            
            // Encrypt the data
            byte[] encryptedData = cipher.doFinal(data.getBytes("UTF-8"));
            
            // Encode the encrypted data to base64 and return it
            String encryptedString = Base64.encodeToString(encryptedData, Base64.DEFAULT);
            callbackContext.success(encryptedString);
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void decryptAES(String encryptedData, CallbackContext callbackContext) {
        try {
            // Initialize the cipher in decryption mode
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES"), 
                        new IvParameterSpec(IV.getBytes("UTF-8")));
            
            // Decode the base64 encoded encrypted data
            byte[] decodedData = Base64.decode(encryptedData, Base64.DEFAULT);
            
            // Decrypt the data
            byte[] decryptedData = cipher.doFinal(decodedData);
            
            // Convert the decrypted data back to a string
            String decryptedString = new String(decryptedData, "UTF-8");
            callbackContext.success(decryptedString);
        } catch (Exception e) {
            // Padding errors and IllegalArgumentException from malformed Base64 end here, so the
            // caller sees only the exception message.
            callbackContext.error(e.getMessage());
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning false for any other action tells Cordova the action is not handled; a missing
        // first argument makes getString throw JSONException out of execute.
        if ("encryptAES".equals(action)) {
            String data = args.getString(0);
            encryptAES(data, callbackContext);
            return true;
        } else if ("decryptAES".equals(action)) {
            String data = args.getString(0);
            decryptAES(data, callbackContext);
            return true;
        }
        return false;
    }

}
