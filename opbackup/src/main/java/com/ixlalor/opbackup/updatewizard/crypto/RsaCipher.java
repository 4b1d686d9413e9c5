/*
 * Encrypts, decrypts, signs and verifies text with RSA, carrying ciphertext and signatures as
 * Base64 strings. Encryption and decryption each build a fresh PKCS#1 cipher, pass it fixed-size
 * slices through encryptBlocks or decryptBlocks, and join the output of every slice. Signing uses
 * SHA-256 with RSA over the text's default-charset bytes, and verify succeeds only when given that
 * same text.
 */
package com.ixlalor.opbackup.updatewizard.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher implements RsaDecryptor, RsaEncryptor {
    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final int ENCRYPT_BLOCK_SIZE = 117;

    @Override
    public String encrypt(String source, Key key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return encryptBlocks(cipher, source.getBytes());
    }

    @Override
    public String decrypt(String ciphertext, Key key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The block size is the modulus length in whole bytes, rounded up, so a 2048-bit modulus
        // gives (2048 + 7) / 8 = 256. The cast requires an RSAKey, or a ClassCastException is
        // thrown.
        return decryptBlocks(cipher, org.apache.commons.codec.binary.Base64.decodeBase64(ciphertext.getBytes()),
                (((RSAKey) key).getModulus().bitLength() + 7) / 8);
    }

    public String sign(String source, PrivateKey privateKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(privateKey);
        signature.update(source.getBytes());
        // The signature is as long as the modulus in bytes, 256 for a 2048-bit key, before Base64
        // encoding.
        byte[] digest = signature.sign();
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(digest));
    }

    public boolean verify(String source, PublicKey publicKey, String sign) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(publicKey);
        signature.update(source.getBytes());
        // Returns false when the signature does not match the text and key. Malformed signature
        // bytes may instead raise SignatureException.
        return signature.verify(org.apache.commons.codec.binary.Base64.decodeBase64(sign.getBytes()));
    }

    // Encrypts in chunks of at most 117 bytes, the plaintext limit for a 1024-bit key with PKCS#1 padding
    private String encryptBlocks(Cipher cipher, byte[] bytes) throws IOException, BadPaddingException, IllegalBlockSizeException {
        int remaining;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        int blockIndex = 0;
        while (true) {
            // The loop stops once offset reaches the end, so empty input writes nothing and yields
            // an empty Base64 string.
            remaining = bytes.length - offset;
            if (remaining <= 0) {
                break;
            }
            // Each slice, full or short, yields one ciphertext block of the key's byte length, so
            // 300 bytes go in as 117, 117 and 66 and come out as three blocks.
            byte[] tempBytes = remaining > ENCRYPT_BLOCK_SIZE ? cipher.doFinal(bytes, offset, ENCRYPT_BLOCK_SIZE) : cipher.doFinal(bytes, offset, remaining);
            out.write(tempBytes, 0, tempBytes.length);
            blockIndex++;
            // The offset is computed from the block count, which matches the bytes consumed
            // because only the last slice is short.
            offset = blockIndex * ENCRYPT_BLOCK_SIZE;
        }
        byte[] rawBytes = out.toByteArray();
        out.close();
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(rawBytes));
    }

    // Decrypts in chunks of one ciphertext block, the key's size (128 bytes for a 1024-bit key)
    private String decryptBlocks(Cipher cipher, byte[] bytes, int blockSize) throws IOException, BadPaddingException, IllegalBlockSizeException {
        int remaining;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        int blockIndex = 0;
        while (true) {
            remaining = bytes.length - offset;
            if (remaining <= 0) {
                break;
            }
            // Decrypted pieces are joined before the bytes become a string, so a character whose
            // bytes fell across two slices is still rebuilt whole.
            byte[] tempBytes = remaining > blockSize ? cipher.doFinal(bytes, offset, blockSize) : cipher.doFinal(bytes, offset, remaining);
            out.write(tempBytes, 0, tempBytes.length);
            blockIndex++;
            offset = blockIndex * blockSize;
        }
        byte[] rawBytes = out.toByteArray();
        out.close();
        return new String(rawBytes);
    }
}
