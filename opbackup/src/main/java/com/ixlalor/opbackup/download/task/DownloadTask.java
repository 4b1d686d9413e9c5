/*
 * Base for one downloadable part, run as a Callable yielding ProgressInfo and identified by task
 * id and index. cancel does nothing unless overridden.
 */
package com.ixlalor.opbackup.download.task;

import java.util.concurrent.Callable;

public abstract class DownloadTask implements Callable<ProgressInfo> {

    public abstract boolean isAvailable();

    public abstract int getIndex();

    public abstract int getTaskId();

    protected void cancel() {
    }

}
