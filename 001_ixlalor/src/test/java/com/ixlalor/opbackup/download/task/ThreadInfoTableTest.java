package com.ixlalor.opbackup.download.task;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixlalor.framework.database.DatabaseConfig;
import com.ixlalor.framework.database.DatabaseManager;
import com.ixlalor.framework.database.query.Condition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The download segment store in real SQLite, opened the way ThreadInfoDao.createTable opens it
 * (ThreadInfoDao itself waits for OTApplication to build).
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadInfoTableTest {

    @Test
    public void savesReplacesByThreadIdFindsAndDeletes() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager db = DatabaseManager.open(context, 2, "onplus_ota", null, null);
        DatabaseConfig<ThreadInfo> table = db.getTable(ThreadInfo.class, "ota_table");
        assertEquals(2, db.getReadableDatabase().getVersion());

        table.save(new ThreadInfo(0, 0, 99));
        table.save(new ThreadInfo(1, 100, 199));
        table.save(new ThreadInfo(1, 150, 199));
        List<ThreadInfo> rows = table.findAll();
        assertEquals(2, rows.size());
        ThreadInfo second = rows.get(0).threadId == 1 ? rows.get(0) : rows.get(1);
        assertEquals(150, second.startPos);
        assertEquals(199, second.endPos);

        table.delete(Condition.of("threadId", "=", Integer.valueOf(0)));
        rows = table.findAll();
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).threadId);

        table.deleteAll();
        assertEquals(0, table.findAll().size());
    }
}
