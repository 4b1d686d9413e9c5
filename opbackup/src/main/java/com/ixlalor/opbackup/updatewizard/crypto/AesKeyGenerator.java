/*
 * Creates a random 128-bit AES key and a 16-byte IV and returns both as Base64 strings in a map.
 * It also turns such strings back into key and IV objects. The decode methods read the Base64 form
 * that generateKeys produces, while the parse methods use the raw string's own bytes. All four
 * reject anything that is not exactly 16 bytes.
 */
package com.ixlalor.opbackup.updatewizard.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyGenerator implements CryptoKeyGenerator {
    /**
     * Map names under which generateKeys stores the Base64 IV and key, which callers use to read
     * the map.
     */
    public static final String AES_IV_NAME = "AESIv";
    public static final String AES_KEY_NAME = "AESKey";
    private static final String ALGORITHM = "AES";
    private static final int AES_KEY_SIZE = 128;

    @Override
    public Map<String, String> generateKeys() throws NoSuchAlgorithmException {
        SecureRandom secureRandom = new SecureRandom();
        KeyGenerator keygen = KeyGenerator.getInstance(ALGORITHM);
        keygen.init(AES_KEY_SIZE, secureRandom);
        // The 16-byte key becomes 24 Base64 characters, the form decodeAesKey reads back.
        byte[] bytes = org.apache.commons.codec.binary.Base64.encodeBase64(keygen.generateKey().getEncoded());
        String aesKeyBase64String = new String(bytes);
        // 16 bytes is the AES block size, which CBC requires for its IV. The same SecureRandom
        // supplies it.
        byte[] ivBytes = new byte[16];
        secureRandom.nextBytes(ivBytes);
        byte[] iv = org.apache.commons.codec.binary.Base64.encodeBase64(new IvParameterSpec(ivBytes).getIV());
        String aesIvBase64String = new String(iv);
        Map<String, String> keyMap = new HashMap<>();
        keyMap.put(AES_KEY_NAME, aesKeyBase64String);
        keyMap.put(AES_IV_NAME, aesIvBase64String);
        return keyMap;
    }

    public SecretKeySpec parseAesKey(String aesKeyStr) {
        // Length is counted in default-charset bytes, so 16 ASCII characters pass, but 16
        // characters that include non-ASCII letters may encode to more than 16 bytes and be
        // rejected.
        if (aesKeyStr.getBytes().length != 16) {
            throw new IllegalArgumentException("AES'key must be 16 bytes long.");
        }
        return new SecretKeySpec(aesKeyStr.getBytes(), ALGORITHM);
    }

    public SecretKeySpec decodeAesKey(String base64AesKeyStr) {
        byte[] decodedBase64Key = org.apache.commons.codec.binary.Base64.decodeBase64(base64AesKeyStr.getBytes());
        if (decodedBase64Key.length != 16) {
            throw new IllegalArgumentException("AES'key must be 16 bytes long.");
        }
        return new SecretKeySpec(org.apache.commons.codec.binary.Base64.decodeBase64(base64AesKeyStr.getBytes()), ALGORITHM);
    }

    public IvParameterSpec parseAesIv(String aesIvStr) {
        if (aesIvStr.getBytes().length != 16) {
            throw new IllegalArgumentException("AES'iv must be 16 bytes long.");
        }
        return new IvParameterSpec(aesIvStr.getBytes());
    }

    public IvParameterSpec decodeAesIv(String base64AesIvStr) {
        byte[] decodedBase64Iv = org.apache.commons.codec.binary.Base64.decodeBase64(base64AesIvStr.getBytes());
        if (decodedBase64Iv.length != 16) {
            throw new IllegalArgumentException("AES'iv must be 16 bytes long.");
        }
        return new IvParameterSpec(org.apache.commons.codec.binary.Base64.decodeBase64(base64AesIvStr.getBytes()));
    }
}
