/*
 * Checks that ZipUtils.unzipAs writes an entry under a chosen name and that zipping a path that
 * does not exist throws.
 */
package com.ixlalor.opbackup.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Unzipping under one given name and zipping a folder tree. */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void unzipAsKeepsTheNameAfterADirectoryEntry() throws Exception {
        File zip = folder.newFile("in.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry comes before the file, so unzipAs must skip it and still name the
            // file.
            out.putNextEntry(new ZipEntry("d/"));
            out.putNextEntry(new ZipEntry("d/a.txt"));
            out.write("data".getBytes());
        }
        File outDir = new File(folder.getRoot(), "out");
        ZipUtils.unzipAs(zip.getPath(), outDir.getPath(), "x.bin");
        // The output folder is created, and it holds only the renamed file, with no d/ subfolder.
        assertArrayEquals(new String[] {"x.bin"}, outDir.list());
        assertEquals("data", new String(Files.readAllBytes(new File(outDir, "x.bin").toPath())));
    }

    @Test(expected = IOException.class)
    public void zipOfAMissingPathFails() throws Exception {
        // The source path does not exist, so zip must throw IOException.
        ZipUtils.zip(new File(folder.getRoot(), "missing").getPath(), new File(folder.getRoot(), "out.zip").getPath());
    }
}
