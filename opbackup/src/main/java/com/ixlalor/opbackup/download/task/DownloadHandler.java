/*
 * Declares the operations of a patch download component: init or start it with a context and
 * listener, optionally on a caller-supplied executor, queue PatchInfo items, and pause, stop or
 * cancel them.
 */
package com.ixlalor.opbackup.download.task;

import android.content.Context;

import com.ixlalor.opbackup.update.PatchInfo;

import java.util.concurrent.ExecutorService;

public interface DownloadHandler {

    void init(Context context);

    void start(Context context, DownloadListener downloadListener);

    void startWithExecutor(Context context, ExecutorService executorService, DownloadListener downloadListener);

    void enqueue(PatchInfo patchInfo, boolean useSlaDownload, boolean slaDownloadOn);

    void pause();

    void stop();

    boolean isDownloading();

    void cancel();
}
