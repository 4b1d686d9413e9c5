/*
 * Runs PackageVerifier directly through run(), with a patch whose md5 the test chooses, and
 * records every onProgress and onResult call in order. For signing, ServerKeys makes a key and
 * certificate and PackageTool signs a generated package. A system property points the shadowed
 * RecoverySystem at the matching otacerts.zip, but only during the signed run.
 */
package com.ixlalor.opbackup.download.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.utils.Md5Utils;
import com.ixlalor.stubs.server.PackageTool;
import com.ixlalor.stubs.server.ServerKeys;
import com.ixlalor.stubs.vendor.DeviceProfile;
import com.ixlalor.stubs.vendor.ShadowRecoverySystem;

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
 * md5 goes on to RecoverySystem's signature check against the device's OTA certificates, which
 * rejects an unsigned package and accepts one signed with the matching key.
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
        // The md5 to match comes from the patch set on the application, so a fresh patch is set
        // before each run.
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
        // Plain text: its md5 can be matched, but it carries no signature.
        Files.write(file.toPath(), "not a signed package".getBytes("UTF-8"));
        return file;
    }

    @Test
    public void md5MismatchOrMissingFailsWithoutSignatureCheck() throws Exception {
        File file = unsignedPackage();
        verify(file, "00000000000000000000000000000000");
        verify(file, null);

        assertEquals(List.of(VerifyResult.RESULT_FAILED, VerifyResult.RESULT_FAILED), results);
        // Empty progress shows that the signature check never started for either failure.
        assertTrue(progress.isEmpty());
    }

    @Test
    public void matchingMd5GoesOnToTheSignatureCheckAgainstTheDeviceCertificates() throws Exception {
        File unsigned = unsignedPackage();
        // A matching md5 takes the unsigned file past the md5 step, so it fails at the signature
        // check.
        verify(unsigned, Md5Utils.computeMd5(unsigned));
        ServerKeys keys = new ServerKeys(folder.newFolder("keys"));
        keys.ensureSigningKey();
        File signed = folder.newFile("signed.zip");
        Files.write(signed.toPath(), PackageTool.sign(PackageTool.make("M1_11.C.21_x_201907010000", null, 1000, false),
                keys.signingKey(), keys.signingCert()));
        // Points the shadowed RecoverySystem at the otacerts.zip that ServerKeys keeps beside the
        // signing key.
        System.setProperty(DeviceProfile.KEY_PREFIX + ShadowRecoverySystem.CERTS_KEY, keys.file("otacerts.zip").getPath());
        try {
            verify(signed, Md5Utils.computeMd5(signed));
        } finally {
            // Cleared in finally so the certificates do not carry into other tests, even if verify
            // throws.
            System.clearProperty(DeviceProfile.KEY_PREFIX + ShadowRecoverySystem.CERTS_KEY);
        }

        assertEquals(List.of(VerifyResult.RESULT_FAILED, VerifyResult.RESULT_SUCCESS), results);
        // Progress reaching 100 shows the signature check ran to the end.
        assertTrue(progress.contains(100));
    }
}
