/*
 * Persistence contract for per-thread segment records, with keyed lookup, bulk load and clearing.
 */
package com.ixlalor.opbackup.download.task;

import java.util.List;

public interface SegmentDao<T> {

    void save(T info);

    void saveAll(List<T> info);

    void deleteByThreadId(int id);

    T findByKey(String key);

    List<T> loadAll();

    void clear();
}
