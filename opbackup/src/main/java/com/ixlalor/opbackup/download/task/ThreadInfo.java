/*
 * Persistable record of one download thread's id and its start and end positions.
 */
package com.ixlalor.opbackup.download.task;

import com.ixlalor.framework.db.annotation.Table;
import com.ixlalor.framework.db.annotation.PrimaryKey;
import com.ixlalor.framework.db.annotation.Column;

@Table(version = 2)
public class ThreadInfo {
    @PrimaryKey(type = 1)
    public int threadId;
    @Column
    public long startPos;
    @Column
    public long endPos;

    public ThreadInfo() {
    }

    public ThreadInfo(int threadId, long startPos, long endPos) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
    }
}
