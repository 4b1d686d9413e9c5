/*
 * No-op VerifyListener for callers that ignore verification progress and results.
 */
package com.ixlalor.opbackup.download.verify;

public class EmptyVerifyListener implements VerifyListener {

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onResult(int result) {
    }
}
