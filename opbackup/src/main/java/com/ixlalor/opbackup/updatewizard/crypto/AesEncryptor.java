/*
 * Declares AES encryption of a string with a caller-supplied key and IV, returning Base64 text. It
 * extends the empty CryptoMarker, which it shares with the RSA encryptor, whereas the decryptors
 * extend CryptoBase.
 */
package com.ixlalor.opbackup.updatewizard.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public interface AesEncryptor extends CryptoMarker {
    String encrypt(String source, SecretKeySpec secretKeySpec, IvParameterSpec ivParameterSpec) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
