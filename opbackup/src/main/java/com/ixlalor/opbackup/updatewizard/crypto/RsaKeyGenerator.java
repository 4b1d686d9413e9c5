/*
 * Generates a 2048-bit RSA key pair, returns both halves as Base64 strings in a map, and rebuilds
 * key objects from those strings. The public key is stored in its X.509 encoding and the private
 * key in PKCS#8, which is what parsePublicKey and parsePrivateKey expect. A map entry can
 * therefore be passed straight back to the matching parser.
 */
package com.ixlalor.opbackup.updatewizard.crypto;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

public class RsaKeyGenerator implements CryptoKeyGenerator {
    private static final String ALGORITHM = "RSA";
    private static final int RSA_KEY_SIZE = 2048;
    /**
     * Names under which generateKeys stores each half of the pair in the returned map.
     */
    public static final String RSA_PRIVATE_KEY_NAME = "RSAPrivateKey";
    public static final String RSA_PUBLIC_KEY_NAME = "RSAPublicKey";

    @Override
    public Map<String, String> generateKeys() throws NoSuchAlgorithmException {
        SecureRandom secureRandom = new SecureRandom();
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM);
        // The SecureRandom supplies the randomness. 2048 bits gives a 256-byte modulus, the block
        // size RsaCipher.decrypt derives from the key.
        keyPairGenerator.initialize(RSA_KEY_SIZE, secureRandom);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        RSAPublicKey rsaPublicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) keyPair.getPrivate();
        byte[] publicKeyBytes = org.apache.commons.codec.binary.Base64.encodeBase64(rsaPublicKey.getEncoded());
        String rsaPublicKeyBase64String = new String(publicKeyBytes);
        byte[] privateKeyBytes = org.apache.commons.codec.binary.Base64.encodeBase64(rsaPrivateKey.getEncoded());
        String rsaPrivateKeyBase64String = new String(privateKeyBytes);
        Map<String, String> keyMap = new HashMap<>();
        keyMap.put(RSA_PUBLIC_KEY_NAME, rsaPublicKeyBase64String);
        keyMap.put(RSA_PRIVATE_KEY_NAME, rsaPrivateKeyBase64String);
        return keyMap;
    }

    public PublicKey parsePublicKey(String base64RsaPublicKeyStr) throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(org.apache.commons.codec.binary.Base64.decodeBase64(base64RsaPublicKeyStr.getBytes()));
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        // Bytes that are not a valid X.509 RSA public key make this throw InvalidKeySpecException.
        return keyFactory.generatePublic(keySpec);
    }

    public PrivateKey parsePrivateKey(String base64RsaPrivateKeyStr) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(org.apache.commons.codec.binary.Base64.decodeBase64(base64RsaPrivateKeyStr.getBytes()));
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        // Bytes that are not a valid PKCS#8 RSA private key make this throw
        // InvalidKeySpecException. The key it returns is the kind RsaCipher.sign takes.
        return keyFactory.generatePrivate(keySpec);
    }
}
