/*
 * Declares RSA encryption of a string with a given key, returning Base64 ciphertext. Like the AES
 * encryptor, it extends CryptoMarker.
 */
package com.ixlalor.opbackup.updatewizard.crypto;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface RsaEncryptor extends CryptoMarker {
    String encrypt(String source, Key key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
