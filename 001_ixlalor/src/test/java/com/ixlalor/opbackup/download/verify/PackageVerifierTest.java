package com.ixlalor.opbackup.download.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.utils.Md5Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * PackageVerifier's results: a wrong or missing md5 fails without a signature check; a matching
 * md5 goes on to RecoverySystem's signature check, which rejects an unsigned package.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageVerifierTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Integer> results = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();

    private void verify(File file, String md5) {
        PatchInfo patch = new PatchInfo();
        patch.md5 = md5;
        OTApplication.getInstance().setPatchFile(patch);
        new PackageVerifier(file, new VerifyListener() {
            @Override
            public void onProgress(int value) {
                progress.add(value);
            }

            @Override
            public void onResult(int result) {
                results.add(result);
            }
        }).run();
    }

    private File unsignedPackage() throws Exception {
        File file = folder.newFile("update.zip");
        Files.write(file.toPath(), "not a signed package".getBytes("UTF-8"));
        return file;
    }

    @Test
    public void md5MismatchOrMissingFailsWithoutSignatureCheck() throws Exception {
        File file = unsignedPackage();
        verify(file, "00000000000000000000000000000000");
        verify(file, null);

        assertEquals(List.of(VerifyResult.RESULT_FAILED, VerifyResult.RESULT_FAILED), results);
        assertTrue(progress.isEmpty());
    }

    @Test
    public void matchingMd5GoesOnToTheSignatureCheck() throws Exception {
        File file = unsignedPackage();
        verify(file, Md5Utils.computeMd5(file));

        assertEquals(List.of(VerifyResult.RESULT_FAILED), results);
        assertTrue(progress.contains(100));
    }
}
