/*
 * Update server stand-in (stubs/server): the server half of the app's request crypto
 * (opbackup utils/codec/RequestCipher with CipherHelper). A body {"params": <cipher><key source>}
 * carries the ciphertext followed by a 15-character key source; answers go back as
 * {"resps": <cipher><key source>} in the same layout.
 *
 * Scheme (CipherHelper must do the same):
 *   randomKey()        15 characters from [0-9A-Za-z]
 *   deriveKey(source)  first 16 characters of the lowercase hex MD5 of the source's UTF-8 bytes
 *   encrypt(text, key) AES/CBC/PKCS5Padding, key = the 16 ASCII bytes of the derived key,
 *                      IV = the same 16 bytes; result Base64 (standard alphabet, no line breaks)
 *   decrypt(b64, key)  the reverse, UTF-8 text
 */
package com.ixlalor.stubs.server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class RequestCrypto {
    static final int KEY_SOURCE_LENGTH = 15;
    private static final String ALPHABET =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RequestCrypto() {
    }

    public static String randomKey() {
        StringBuilder sb = new StringBuilder(KEY_SOURCE_LENGTH);
        for (int i = 0; i < KEY_SOURCE_LENGTH; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    public static String deriveKey(String source) throws GeneralSecurityException {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.substring(0, 16);
    }

    public static String encrypt(String text, String key) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(
                cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String base64, String key) throws GeneralSecurityException {
        byte[] raw = Base64.getMimeDecoder().decode(base64);
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(raw), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        byte[] k = key.getBytes(StandardCharsets.US_ASCII);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return c;
    }

    /** {field: cipher + keySource}, as RequestCipher.encrypt builds "params". */
    public static JSONObject seal(JSONObject plain, String field) throws GeneralSecurityException {
        String source = randomKey();
        return new JSONObject().put(field, encrypt(plain.toString(), deriveKey(source)) + source);
    }

    /** Reads {field: cipher + keySource} back into the plain JSON object. */
    public static JSONObject open(JSONObject sealed, String field) throws GeneralSecurityException {
        String value = sealed.getString(field);
        if (value.length() <= KEY_SOURCE_LENGTH) {
            throw new GeneralSecurityException(field + " too short");
        }
        int cut = value.length() - KEY_SOURCE_LENGTH;
        return new JSONObject(decrypt(value.substring(0, cut), deriveKey(value.substring(cut))));
    }
}
