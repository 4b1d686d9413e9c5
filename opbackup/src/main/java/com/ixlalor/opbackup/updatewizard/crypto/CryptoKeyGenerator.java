/*
 * Produces freshly generated keys as named Base64 strings in a map.
 */
package com.ixlalor.opbackup.updatewizard.crypto;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

public interface CryptoKeyGenerator {
    Map<String, String> generateKeys() throws NoSuchAlgorithmException;
}
