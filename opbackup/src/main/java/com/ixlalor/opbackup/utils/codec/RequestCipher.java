/*
 * Wraps JSON bodies for transport. encrypt serializes the object, gets a fresh key source from
 * CipherHelper, derives a key from it, encrypts the text and stores the ciphertext with the key
 * source appended under "params". decrypt reads "resps", splits the trailing key source off,
 * derives the same key from it and parses the decrypted text as JSON.
 */
package com.ixlalor.opbackup.utils.codec;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestCipher {
    private static final String PARAMS_KEY = "params";

    public static JSONObject encrypt(JSONObject jsonObject) throws JSONException {
        String jsonObjectStr = jsonObject.toString();
        String randomKey = CipherHelper.randomKey();
        String derivedKey = CipherHelper.deriveKey(randomKey);
        String encrypted = CipherHelper.encrypt(jsonObjectStr, derivedKey);
        JSONObject jsonObjectResult = new JSONObject();
        // The receiver needs the key source to derive the key, so it travels after the ciphertext.
        // decrypt relies on this same tail layout.
        jsonObjectResult.put(PARAMS_KEY, encrypted + randomKey);
        return jsonObjectResult;
    }

    public static JSONObject decrypt(JSONObject jsonObject) throws JSONException {
        String encryptedDataWithKeySource = jsonObject.getString("resps");
        // The last 15 characters are the key source. A shorter value throws
        // StringIndexOutOfBoundsException.
        String encryptedData = encryptedDataWithKeySource.substring(0, encryptedDataWithKeySource.length() - CipherHelper.KEY_SOURCE_LENGTH);
        String keySource = encryptedDataWithKeySource.substring(encryptedDataWithKeySource.length() - CipherHelper.KEY_SOURCE_LENGTH, encryptedDataWithKeySource.length());
        // The key is derived from the received key source, so no key is stored between calls.
        String derivedKey = CipherHelper.deriveKey(keySource);
        String decryptedJsonStr = CipherHelper.decrypt(encryptedData, derivedKey);
        return new JSONObject(decryptedJsonStr);
    }
}
