package com.ixlalor.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PackageToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signedAbPackageVerifiesLikeRecoverySystemAndPayloadOffsetIsRight() throws Exception {
        ServerKeys keys = new ServerKeys(tmp.newFolder("keys"));
        keys.ensureSigningKey();
        byte[] signed = PackageTool.sign(PackageTool.make("M1_11.C.21_x_1", null, 4096, true),
                keys.signingKey(), keys.signingCert());
        File f = tmp.newFile("p.zip");
        Files.write(f.toPath(), signed);

        assertNotNull(verify(signed, keys.signingCert()));
        byte[] tampered = signed.clone();
        tampered[100] ^= 1;
        assertNull(verify(tampered, keys.signingCert()));

        try (ZipFile zip = new ZipFile(f)) {
            String meta = new String(zip.getInputStream(zip.getEntry("META-INF/com/android/metadata")).readAllBytes(),
                    StandardCharsets.UTF_8);
            String files = meta.substring(meta.indexOf("payload.bin:") + 12, meta.indexOf(','));
            int offset = Integer.parseInt(files.split(":")[0]);
            ZipEntry payload = zip.getEntry("payload.bin");
            try (InputStream in = zip.getInputStream(payload)) {
                assertTrue(Arrays.equals(in.readAllBytes(),
                        Arrays.copyOfRange(signed, offset, offset + (int) payload.getCompressedSize())));
            }
            String props = new String(zip.getInputStream(zip.getEntry("payload_properties.txt")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(props.contains("FILE_SIZE=4096\n"));
        }
    }

    /** The steps of RecoverySystem.verifyPackage: footer, EOCD, PKCS#7 from the comment, signature. */
    private static Object verify(byte[] file, X509Certificate trusted) throws Exception {
        int n = file.length;
        assertEquals((byte) 0xff, file[n - 4]);
        assertEquals((byte) 0xff, file[n - 3]);
        int commentSize = (file[n - 2] & 0xff) | ((file[n - 1] & 0xff) << 8);
        int signatureStart = (file[n - 6] & 0xff) | ((file[n - 5] & 0xff) << 8);
        int eocd = n - (commentSize + 22);
        assertEquals(0x06054b50, (file[eocd] & 0xff) | (file[eocd + 1] & 0xff) << 8
                | (file[eocd + 2] & 0xff) << 16 | (file[eocd + 3] & 0xff) << 24);
        // sun.security.pkcs.PKCS7, the reader RecoverySystem uses (surefire exports the package)
        Class<?> pkcs7 = Class.forName("sun.security.pkcs.PKCS7");
        Object block = pkcs7.getConstructor(byte[].class).newInstance((Object) Arrays.copyOfRange(file, n - signatureStart, n));
        X509Certificate cert = ((X509Certificate[]) pkcs7.getMethod("getCertificates").invoke(block))[0];
        assertEquals(trusted.getPublicKey(), cert.getPublicKey());
        Object signer = ((Object[]) pkcs7.getMethod("getSignerInfos").invoke(block))[0];
        Method verify = pkcs7.getMethod("verify", signer.getClass(), byte[].class);
        return verify.invoke(block, signer, Arrays.copyOfRange(file, 0, n - commentSize - 2));
    }
}
