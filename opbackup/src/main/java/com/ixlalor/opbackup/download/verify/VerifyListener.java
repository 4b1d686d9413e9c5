/*
 * PackageVerifier callbacks: signature-check progress, and one VerifyResult code per run.
 */
package com.ixlalor.opbackup.download.verify;

public interface VerifyListener {
    void onProgress(int progress);

    void onResult(int result);
}
