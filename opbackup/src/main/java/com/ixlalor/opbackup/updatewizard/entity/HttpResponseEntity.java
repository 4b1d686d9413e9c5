/*
 * A read-only holder: no setter or constructor assigns ret or data, so whatever fills them must
 * write the private fields directly.
 */
package com.ixlalor.opbackup.updatewizard.entity;

/**
 * A wizard server answer: ret "1" means success, data holds the payload (a Base64 public key or
 * Base64 ciphertext).
 */
public class HttpResponseEntity {
    private String ret;
    private String data;

    public String getRet() {
        return ret;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        // Prints the whole payload, ciphertext or key included.
        return "HttpResponseEntity{ret='" + ret + "', data='" + data + "'}";
    }
}
