/*
 * Base for a SegmentDao that holds the OTA database and table names and versions, and builds its
 * table config through createTable. Every SegmentDao method here does nothing, and the lookups
 * return null.
 */
package com.ixlalor.opbackup.download.task;

import com.ixlalor.framework.database.DatabaseConfig;

import java.util.List;

public abstract class OtaTableStore<T> implements SegmentDao<T> {
    /**
     * Runs during field initialization, before any subclass constructor body, so createTable
     * cannot rely on subclass fields.
     */
    protected DatabaseConfig<T> table = createTable();
    public static final String DATABASE_NAME = "onplus_ota";
    public static final String TABLE_NAME = "ota_table";
    public static final int DB_VERSION = 2;
    public static final int TABLE_VERSION = 2;

    protected abstract DatabaseConfig<T> createTable();


    @Override
    public void save(T item) {
    }

    @Override
    public void saveAll(List<T> items) {
    }


    @Override
    public T findByKey(String key) {
        return null;
    }


    @Override
    public void deleteByThreadId(int threadId) {
    }


    @Override
    public void clear() {
    }

    @Override
    public List<T> loadAll() {
        return null;
    }

}
