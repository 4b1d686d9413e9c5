/*
 * Static helpers whose only shared state is one SecureRandom. randomKey makes a key source,
 * deriveKey turns it into a Base64 AES key, and encrypt and decrypt take that Base64 key. Pass the
 * derived key, not the key source, because secretKey Base64-decodes its argument. AES accepts only
 * 16, 24 or 32 key bytes, and deriveKey always gives 32.
 */
package com.ixlalor.opbackup.utils.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The scheme behind RequestCipher, shared with the update server:
 * <ul>
 *   <li>key source: 15 random characters from [0-9A-Za-z], sent in clear after the ciphertext;</li>
 *   <li>key: Base64 of SHA-256 over the key source's UTF-8 bytes (a 256-bit AES key);</li>
 *   <li>ciphertext: Base64 of a random 16-byte IV followed by AES/CBC/PKCS5Padding of the text's
 *       UTF-8 bytes.</li>
 * </ul>
 * Base64 is the standard alphabet with padding and no line breaks. Failures are thrown unchecked.
 */
public class CipherHelper {
    /**
     * Package-private so other classes in this package can use the same length.
     */
    static final int KEY_SOURCE_LENGTH = 15;
    private static final int IV_LENGTH = 16;
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALPHABET =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String randomKey() {
        StringBuilder sb = new StringBuilder(KEY_SOURCE_LENGTH);
        for (int i = 0; i < KEY_SOURCE_LENGTH; i++) {
            // Each character is one of 62 with equal chance; 15 characters give about 15 × 5.95 ≈
            // 89 bits.
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    public static String deriveKey(String keySource) {
        try {
            // SHA-256 always yields 32 bytes, which Base64 encodes as 44 characters ending in one
            // '='.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(keySource.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String plain, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on every call makes two encryptions of the same text differ.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            // PKCS5 padding rounds the body up to the next multiple of 16 bytes, with a full extra
            // block on an exact multiple. A 5-byte text gives 16 bytes; a 16-byte text gives 32.
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // copyOf keeps the 16 IV bytes and zero-fills the rest, which arraycopy then
            // overwrites with the body. For a 5-byte text that is 16 + 16 = 32 bytes, or 44 Base64
            // characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws IllegalArgumentException when the text is not Base64 or too short to hold an IV, and
     * IllegalStateException when it does not decrypt with this key.
     */
    public static String decrypt(String cipherText, String key) {
        byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
        // At least one byte must follow the IV; exactly 16 bytes is rejected as well.
        if (in.length <= IV_LENGTH) {
            throw new IllegalArgumentException("ciphertext too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key),
                    new IvParameterSpec(in, 0, IV_LENGTH));
            // Decrypts only the bytes after the IV, so the output contains the text without the
            // IV.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec secretKey(String key) {
        // The key string must be Base64; the decoded byte length sets the AES key size.
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
    }
}
