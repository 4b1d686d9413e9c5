/*
 * Checks that UpdateWizardDataManager stores each OTA version's wizard data separately and looks
 * it up by version. data builds a minimal wizard JSON whose source path and md5 depend on its
 * arguments.
 */
package com.ixlalor.opbackup.updatewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlalor.opbackup.updatewizard.db.UpdateWizardDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wizard provider keeps one row per OTA version; every read and write hits only that row. */
@RunWith(RobolectricTestRunner.class)
public class UpdateWizardDataTest {

    private static String data(String version, String md5) {
        return "{\"otaUpdateGuideMeta\":{\"otaVersion\":\"" + version + "\",\"sourcePath\":\"http://h/"
                + version + ".zip\",\"sourceMd5\":\"" + md5 + "\"},\"otaUpdateGuidePages\":[]}";
    }

    @Test
    public void eachVersionKeepsItsOwnRow() {
        UpdateWizardDataManager manager = UpdateWizardDataManager.getInstance();
        manager.saveData("V1", data("V1", "aa"));
        manager.saveData("V2", data("V2", "bb"));
        // setResourceDownloaded returns true when a row for the version exists.
        assertTrue(manager.setResourceDownloaded("V2", true));
        // saving again updates V1's row only and keeps its download flag
        manager.saveData("V1", data("V1", "cc"));

        assertEquals("cc", manager.getSourceMd5("V1"));
        assertEquals("bb", manager.getSourceMd5("V2"));
        assertEquals("http://h/V2.zip", manager.getSourcePath("V2"));
        // V1's flag was never set, so it stays false through the second save.
        assertFalse(manager.isResourceDownloaded("V1"));
        assertTrue(manager.isResourceDownloaded("V2"));

        // A version that was never saved has no entry: setting its flag reports false and
        // getDataEntity gives null.
        assertFalse(manager.hasEntry("V3"));
        assertFalse(manager.setResourceDownloaded("V3", true));
        assertNull(manager.getDataEntity("V3"));
    }
}
