/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS#5 padding, using a key and IV from the
 * caller and carrying ciphertext as Base64 text. Each call builds its own Cipher, so calls share
 * no state. Decryption needs the same key and IV that encryption used.
 */
package com.ixlalor.opbackup.updatewizard.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher implements AesDecryptor, AesEncryptor {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    @Override
    public String encrypt(String source, SecretKeySpec skey, IvParameterSpec iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, skey, iv);
        // The text becomes bytes in the platform default charset, and padding always adds 1 to 16
        // bytes, so 5 bytes of text give one 16-byte block, which is 24 Base64 characters.
        byte[] rawBytes = cipher.doFinal(source.getBytes());
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(rawBytes));
    }

    @Override
    public String decrypt(String ciphertext, SecretKeySpec skey, IvParameterSpec iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, skey, iv);
        // The Base64 is decoded before decryption. Ciphertext not made with this key and IV can
        // fail the padding check with BadPaddingException.
        byte[] rawBytes = cipher.doFinal(org.apache.commons.codec.binary.Base64.decodeBase64(ciphertext.getBytes()));
        return new String(rawBytes);
    }
}
