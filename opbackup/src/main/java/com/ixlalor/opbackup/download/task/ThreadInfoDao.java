package com.ixlalor.opbackup.download.task;

import com.ixlalor.framework.database.DatabaseConfig;
import com.ixlalor.framework.database.DatabaseManager;
import com.ixlalor.framework.database.query.Condition;
import com.ixlalor.opbackup.OTApplication;

import java.util.List;

public class ThreadInfoDao extends OtaTableStore<ThreadInfo> {
    DatabaseConfig<ThreadInfo> table2;

    @Override
    protected DatabaseConfig<ThreadInfo> createTable() {
        // table2 is set only here, so createTable must run before any other method, or they throw
        // NullPointerException.
        this.table2 = DatabaseManager.open(OTApplication.getContext(), 2, "onplus_ota", null, null).getTable(ThreadInfo.class, "ota_table");
        return this.table2;
    }

    @Override
    public List<ThreadInfo> loadAll() {
        return this.table2.findAll();
    }

    @Override
    public void save(ThreadInfo threadInfo) {
        // Saves are serialized on this instance; load, delete and clear do not take the lock.
        synchronized (this) {
            this.table2.save(threadInfo);
        }
    }

    @Override
    public void deleteByThreadId(int threadId) {
        // Column name must match the ThreadInfo field name.
        this.table2.delete(Condition.of("threadId", "=", Integer.valueOf(threadId)));
    }

    @Override
    public void clear() {
        this.table2.deleteAll();
    }
}
