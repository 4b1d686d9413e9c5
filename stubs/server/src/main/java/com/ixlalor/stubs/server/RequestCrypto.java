/*
 * Update server stand-in (stubs/server): the server half of the app's request crypto
 * (opbackup utils/codec/RequestCipher with CipherHelper). A body {"params": <cipher><key source>}
 * carries the ciphertext followed by a 15-character key source; answers go back as
 * {"resps": <cipher><key source>} in the same layout.
 *
 * Scheme (the same as the app's CipherHelper):
 *   randomKey()        15 characters from [0-9A-Za-z]
 *   deriveKey(source)  Base64 of SHA-256 over the source's UTF-8 bytes (a 256-bit AES key)
 *   encrypt(text, key) Base64 (standard alphabet, no line breaks) of a random 16-byte IV followed
 *                      by AES/CBC/PKCS5Padding of the text's UTF-8 bytes
 *   decrypt(b64, key)  the reverse, UTF-8 text
 */
package com.ixlalor.stubs.server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class RequestCrypto {
    static final int KEY_SOURCE_LENGTH = 15;
    private static final int IV_LENGTH = 16;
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
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(digest);
    }

    public static String encrypt(String text, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher c = cipher(Cipher.ENCRYPT_MODE, key, iv);
        byte[] body = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
        System.arraycopy(body, 0, out, IV_LENGTH, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String base64, String key) throws GeneralSecurityException {
        byte[] raw = Base64.getMimeDecoder().decode(base64);
        if (raw.length <= IV_LENGTH) {
            throw new GeneralSecurityException("ciphertext too short");
        }
        Cipher c = cipher(Cipher.DECRYPT_MODE, key, raw);
        return new String(c.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
                new IvParameterSpec(iv, 0, IV_LENGTH));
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
