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
        cipher.init(1, skey, iv);
        byte[] rawBytes = cipher.doFinal(source.getBytes());
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(rawBytes));
    }

    @Override
    public String decrypt(String cipertext, SecretKeySpec skey, IvParameterSpec iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(2, skey, iv);
        byte[] rawBytes = cipher.doFinal(org.apache.commons.codec.binary.Base64.decodeBase64(cipertext.getBytes()));
        return new String(rawBytes);
    }
}
