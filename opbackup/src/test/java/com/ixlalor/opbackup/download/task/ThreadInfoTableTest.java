/*
 * Saves, replaces, deletes and clears ThreadInfo rows through ThreadInfoDao in Robolectric's
 * SQLite. It reads back through a second dao, showing that the rows live in the database and not
 * in the dao object.
 */
package com.ixlalor.opbackup.download.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The download segment store (ota_table) through ThreadInfoDao in real SQLite: a row per thread
 * id, replaced on save, deleted by thread id, cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadInfoTableTest {

    @Test
    public void savesReplacesByThreadIdDeletesAndClears() {
        ThreadInfoDao dao = new ThreadInfoDao();
        dao.save(new ThreadInfo(0, 0, 99));
        dao.save(new ThreadInfo(1, 100, 199));
        // Thread id 1 again: this replaces the 100-199 row instead of adding a third.
        dao.save(new ThreadInfo(1, 150, 199));
        List<ThreadInfo> rows = new ThreadInfoDao().loadAll();
        assertEquals(2, rows.size());
        // The order of loadAll is not relied on; the thread 1 row is picked by its id.
        ThreadInfo second = rows.get(0).threadId == 1 ? rows.get(0) : rows.get(1);
        assertEquals(150, second.startPos);
        assertEquals(199, second.endPos);

        dao.deleteByThreadId(0);
        rows = dao.loadAll();
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).threadId);

        dao.clear();
        assertEquals(0, dao.loadAll().size());
    }
}
