/*
 * Holds a download item's index, integer progress and outcome state; the index is set only at
 * construction, while state is a public field any code can change.
 */
package com.ixlalor.opbackup.download.task;

public class ProgressInfo {
    public static final int STATE_SWITCHED = 3;
    public static final int STATE_SUCCESS = 0;
    public static final int STATE_CANCELLED = 2;
    public static final int STATE_FAILED = 1;
    /**
     * Stays 0 until setProgress is called, since the constructor leaves it unset.
     */
    private int progress;
    private int index;
    /**
     * Holds one of the STATE_ constants; nothing here checks it.
     */
    public int state;

    public ProgressInfo(int index, int state) {
        this.index = index;
        this.state = state;
    }

    public int getProgress() {
        return this.progress;
    }

    /**
     * Not clamped to zero.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getIndex() {
        return this.index;
    }
}
