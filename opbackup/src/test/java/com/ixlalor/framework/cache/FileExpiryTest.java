/*
 * Checks FileExpiry.isFresh on a temporary file modified just now, with a 60000 ms limit: the file
 * must count as fresh and must still exist after the call.
 */
package com.ixlalor.framework.cache;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class FileExpiryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFileWrittenJustNowIsFreshAndKept() throws Exception {
        File file = folder.newFile("cache");
        // Makes the file's age close to zero, well inside the limit.
        file.setLastModified(System.currentTimeMillis());

        assertTrue(FileExpiry.isFresh(file.getPath(), 60000));
        assertTrue(file.exists());
    }
}
