package com.ixlalor.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class PackageStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newerMeansSameDeviceAndHigherInNaturalOrder() {
        assertTrue(PackageStore.isNewer("M1_11.C.21_x_201907010000", "M1_11.C.20_x_201906010000"));
        assertTrue(PackageStore.isNewer("M1_11.C.10_x_201907010000", "M1_11.C.9_x_201906010000"));
        assertFalse(PackageStore.isNewer("M1_11.C.20_x_201906010000", "M1_11.C.20_x_201906010000"));
        assertFalse(PackageStore.isNewer("M1_11.C.19_x_201907010000", "M1_11.C.20_x_201906010000"));
        assertFalse(PackageStore.isNewer("M2_11.C.21_x_201907010000", "M1_11.C.20_x_201906010000"));
        assertFalse(PackageStore.isNewer("M1-EU_11.C.21_x_201907010000", "M1_11.C.20_x_201906010000"));
        assertFalse(PackageStore.isNewer("M1_11.C.21_x_201907010000", ""));
    }

    @Test
    public void findUpdatePicksNewestApplicableAndReadsVersionFromMetadata() throws Exception {
        File dir = tmp.newFolder("packages");
        Files.write(new File(dir, "a.zip").toPath(), PackageTool.make("M1_11.C.21_x_1", null, 1000, true));
        Files.write(new File(dir, "b.zip").toPath(), PackageTool.make("M1_11.C.22_x_1", null, 1000, true));
        Files.write(new File(dir, "c.zip").toPath(), PackageTool.make("M1_11.C.23_x_1", null, 1000, false));
        Files.writeString(new File(dir, "c.notes").toPath(), "from=M1_11.C.22_x_1\nversion_name=Twenty-three\n---\n# T\n");
        PackageStore store = new PackageStore(dir);

        assertEquals("b.zip", store.findUpdate("M1_11.C.20_x_1").file.getName());
        PackageStore.Package c = store.findUpdate("M1_11.C.22_x_1");
        assertEquals("M1_11.C.23_x_1", c.version);
        assertEquals("Twenty-three", c.field("version_name", ""));
        assertEquals("# T\n", c.notes);
        assertEquals(PackageStore.md5(new File(dir, "c.zip")), c.md5);
        assertNull(store.findUpdate("M1_11.C.23_x_1"));
    }
}
