package com.ixlalor.opbackup.download.task;

public class ProgressInfo {
    public static final int STATE_DONE = 3;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_RUNNING = 1;
    private int progress;
    private int total;
    /**
     * Holds one of the STATE_ constants; nothing here checks it.
     */
    public int state;

    public ProgressInfo(int total, int state) {
        this.total = total;
        this.state = state;
    }

    public int getProgress() {
        return this.progress;
    }

    /**
     * Not clamped to total or to zero.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getTotal() {
        return this.total;
    }
}
