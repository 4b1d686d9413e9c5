/*
 * Stores ThreadInfo rows in the OTA database table.
 */
package com.ixlalor.opbackup.download.task;

import com.ixlalor.framework.database.DatabaseConfig;
import com.ixlalor.framework.database.DatabaseManager;
import com.ixlalor.framework.database.query.Condition;
import com.ixlalor.opbackup.OTApplication;

import java.util.List;

public class ThreadInfoDao extends OtaTableStore<ThreadInfo> {

    @Override
    protected DatabaseConfig<ThreadInfo> createTable() {
        // DB_VERSION, DATABASE_NAME and TABLE_NAME come from the OtaTableStore superclass.
        return DatabaseManager.open(OTApplication.getContext(), DB_VERSION, DATABASE_NAME, null, null).getTable(ThreadInfo.class, TABLE_NAME);
    }

    @Override
    public List<ThreadInfo> loadAll() {
        return this.table.findAll();
    }

    @Override
    public void save(ThreadInfo threadInfo) {
        // Only save locks on this DAO; loads and deletes run unsynchronized.
        synchronized (this) {
            this.table.save(threadInfo);
        }
    }

    @Override
    public void deleteByThreadId(int threadId) {
        // Removes every row whose threadId column equals the given id.
        this.table.delete(Condition.of("threadId", "=", threadId));
    }

    @Override
    public void clear() {
        this.table.deleteAll();
    }
}
