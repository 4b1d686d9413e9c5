/*
 * Callback interface through which a download reports numeric status codes and progress carried in
 * a PatchInfo.
 */
package com.ixlalor.opbackup.download.task;

import com.ixlalor.opbackup.update.PatchInfo;

public interface DownloadListener {
    void onStatusChanged(int status);

    void onProgressUpdated(PatchInfo info);
}
