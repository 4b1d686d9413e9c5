/*
 * Result codes that PackageVerifier passes to VerifyListener.onResult.
 */
package com.ixlalor.opbackup.download.verify;

public class VerifyResult {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_INTERRUPTED = 2;
}
