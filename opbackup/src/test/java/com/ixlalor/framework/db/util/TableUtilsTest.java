/*
 * Checks that a getColumnMap call that fails with a null PluginInfo leaves nothing behind that
 * spoils the next call for the same class.
 */
package com.ixlalor.framework.db.util;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixlalor.framework.database.PluginInfo;
import com.ixlalor.framework.db.annotation.Column;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableUtilsTest {

    static class Entry {
        long id;
        @Column
        String name;
    }

    @Test
    public void aFailedColumnSetupIsNotKeptForLaterCalls() {
        assertThrows(NullPointerException.class, () -> TableUtils.getColumnMap(Entry.class, null));

        // The key is the field name.
        assertTrue(TableUtils.getColumnMap(Entry.class, new PluginInfo()).containsKey("name"));
    }
}
