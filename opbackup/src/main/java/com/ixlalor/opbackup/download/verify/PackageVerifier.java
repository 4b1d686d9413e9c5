/*
 * When run, verifies a downloaded package in two steps. First its MD5 is checked against the value
 * in the application's PatchInfo, then its signature through RecoverySystem.verifyPackage.
 * Progress from the signature check is forwarded to the listener. Each path through run() ends in
 * exactly one onResult call carrying a VerifyResult code. A null listener still lets the checks
 * run, but nothing is reported.
 */
package com.ixlalor.opbackup.download.verify;

import android.os.RecoverySystem;
import android.util.Log;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.utils.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class PackageVerifier implements Runnable {
    private static final String TAG = "TaskVerify";
    private static final String INTERRUPTED_MARKER = "interrupted";

    private VerifyListener listener;
    private File packageFile;

    public PackageVerifier(File file, VerifyListener listener) {
        this.listener = listener;
        this.packageFile = file;
    }

    @Override
    public void run() {
        doVerifyMd5();
    }

    /**
     * A null expected md5 or an MD5 mismatch reports RESULT_FAILED and skips the signature check.
     */
    private void doVerifyMd5() {
        Log.d(TAG, "doVerify with Md5");
        // Read at run time, so the file is checked against whatever patch the application holds
        // then, not when this verifier was built.
        String md5 = OTApplication.getInstance().getPatchFile().md5;
        if (md5 != null) {
            if (Md5Utils.verifyMd5(md5, packageFile)) {
                verifyPackage();
            } else {
                if (listener != null) {
                    listener.onResult(VerifyResult.RESULT_FAILED);
                }
            }
        } else if (listener != null) {
            listener.onResult(VerifyResult.RESULT_FAILED);
        }
    }

    private void verifyPackage() {
        long startVerifyTime = System.currentTimeMillis();

        try {
            // Blocks until the check ends. The null certificate file makes the platform use its
            // default set of trusted keys.
            RecoverySystem.verifyPackage(
                packageFile,
                new RecoverySystem.ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        if (listener != null) {
                            listener.onProgress(progress);
                        }
                    }
                },
                null);
        } catch (IOException e) {
            // An IOException reports RESULT_FAILED, followed by progress 100.
            Logger.log(TAG, "IOException:%s", e.toString());
            if (listener != null) {
                listener.onResult(VerifyResult.RESULT_FAILED);
            }
            if (listener != null) {
                listener.onProgress(100);
            }
            Logger.log(TAG, "IOException:%s", e.toString());
            return;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            String error = e.toString();
            // The log includes the file path and a freshly computed MD5, which reads the whole
            // file again.
            Logger.log(TAG, "GeneralSecurityException:%s",
                    error + ", path=" + packageFile.getAbsolutePath() + ", md5=" + Md5Utils.computeMd5(packageFile));
            // A message containing "interrupted" reports RESULT_INTERRUPTED with no final progress
            // 100. Any other security failure reports RESULT_FAILED, then progress 100.
            if (error.contains(INTERRUPTED_MARKER)) {
                if (listener != null) {
                    listener.onResult(VerifyResult.RESULT_INTERRUPTED);
                }
            } else {
                if (listener != null) {
                    listener.onResult(VerifyResult.RESULT_FAILED);
                }
                if (listener != null) {
                    listener.onProgress(100);
                }
            }
            return;
        }

        // Success sends no final onProgress(100) from here. The elapsed time is logged in whole
        // seconds.
        if (listener != null) {
            listener.onResult(VerifyResult.RESULT_SUCCESS);
        }
        Log.d(TAG, "verify package time:" +
            (System.currentTimeMillis() - startVerifyTime) / 1000 + "s");
    }
}
