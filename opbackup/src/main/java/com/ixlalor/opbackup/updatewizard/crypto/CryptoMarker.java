/*
 * Empty interface that the AES and RSA encryptor interfaces both extend.
 */
package com.ixlalor.opbackup.updatewizard.crypto;

public interface CryptoMarker {
}
