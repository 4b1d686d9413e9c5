/*
 * Declares RSA decryption of Base64 ciphertext with a given key, returning the plain text. Like
 * the AES decryptor, it extends CryptoBase.
 */
package com.ixlalor.opbackup.updatewizard.crypto;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface RsaDecryptor extends CryptoBase {
    String decrypt(String ciphertext, Key key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
