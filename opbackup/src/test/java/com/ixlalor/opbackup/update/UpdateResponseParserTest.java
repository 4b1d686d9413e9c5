/*
 * Checks how UpdateResponseParser turns the server's JSON answer into an UpgradeInfo and its
 * PatchInfo. answer builds a complete answer with string-typed numbers. Each test changes one
 * field of it to show what the parser keeps, drops or rejects.
 */
package com.ixlalor.opbackup.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ixlalor.opbackup.utils.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update server's answer to Query_Update, as the check reads it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateResponseParserTest {

    private static JSONObject answer() throws Exception {
        // result "1" marks an available update, and patch_size arrives as a string that the parser
        // turns into a long.
        return new JSONObject().put("result", "1").put("type", 0).put("wipe", 1)
                .put("new_version", "M1_11.C.21").put("version_name", "11.0.2").put("description", "d")
                .put("extract", "#System 11.0.2").put("patch_size", "3000000").put("recommend", "1")
                .put("share", "s").put("patch_name", "M1_21.zip")
                .put("down_url", "http://update-secondary.example/download/M1_21.zip").put("patch_md5", "abc");
    }

    @Test
    public void readsAnUpdateAndItsDownloadUrl() throws Exception {
        UpgradeInfo info = UpdateResponseParser.parse(answer());
        assertEquals("M1_11.C.21", info.newVersion);
        assertEquals(1, info.wipe);
        assertEquals("1", info.recommend);
        // The parsed size is set on both the info and its patch.
        assertEquals(3000000L, info.packageSize);
        PatchInfo patch = info.patchFile;
        assertEquals("M1_21.zip", patch.patchName);
        assertEquals("abc", patch.md5);
        assertEquals(3000000L, patch.packageSize);
        assertEquals("11.0.2", patch.versionName);
        assertEquals("#System 11.0.2", patch.extract);
        // plain http is fetched over https, unless a failed download fell back to http
        assertEquals("https://update-secondary.example/download/M1_21.zip", patch.downloadUrl);
        // A stored download_type of "http:" keeps the download scheme as http for the next parse.
        new AppPreferences(RuntimeEnvironment.getApplication()).putString("download_type", "http:");
        assertEquals("http://update-secondary.example/download/M1_21.zip",
                UpdateResponseParser.parse(answer()).patchFile.downloadUrl);
    }

    @Test
    public void noUpdateOrAnIncompleteAnswerGivesNoPatch() throws Exception {
        // result "0" means no update: the version is empty and no patch is built.
        UpgradeInfo none = UpdateResponseParser.parse(answer().put("result", "0"));
        assertEquals("", none.newVersion);
        assertNull(none.patchFile);

        JSONObject noUrl = answer();
        noUrl.remove("down_url");
        // Without down_url the version is still read, but no patch is attached.
        UpgradeInfo partial = UpdateResponseParser.parse(noUrl);
        assertEquals("M1_11.C.21", partial.newVersion);
        assertNull(partial.patchFile);

        // A non-numeric patch_size is not caught, so the NumberFormatException escapes parse.
        assertThrows(NumberFormatException.class, () -> UpdateResponseParser.parse(answer().put("patch_size", "big")));
    }
}
