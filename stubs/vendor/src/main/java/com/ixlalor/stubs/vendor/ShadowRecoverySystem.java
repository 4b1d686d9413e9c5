package com.ixlalor.stubs.vendor;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the device's recovery side of {@code android.os.RecoverySystem} (a Robolectric
 * shadow, registered by {@link VendorShadows}).
 *
 * <p>{@code verifyPackage} does the whole-file signature check of the real one with JDK classes
 * (android-all's version needs the platform's own PKCS#7 reader): 6-byte footer
 * [signature start, 0xffff, comment size], end-of-central-directory record with no second marker in
 * the comment, the PKCS#7 block at the end of the comment, its first certificate's key among the
 * device certificates, and the signer's signature over the file up to the comment. The device
 * certificates are the zip named by the argument, else by the device profile key {@code OTA_CERTS}
 * (e.g. the update server's {@code keys/otacerts.zip}), else the device's
 * {@code /system/etc/security/otacerts.zip}. Progress goes to the listener as the real one sends it.
 * A {@code compatibility.zip} entry is not checked.
 *
 * <p>{@code installPackage} writes recovery's command ({@code --update_package=}, {@code --locale=},
 * {@code --security} for a {@code _s.zip}) into {@link BootControl} and reboots with reason
 * {@code recovery-update}; the next boot ({@link BootControl#boot()}) runs it.
 */
@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    public static final String CERTS_KEY = "OTA_CERTS";
    private static final String DEFAULT_CERTS = "/system/etc/security/otacerts.zip";

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
                                        File deviceCertsZipFile) throws IOException, GeneralSecurityException {
        long fileLen = packageFile.length();
        try (RandomAccessFile raf = new RandomAccessFile(packageFile, "r")) {
            int lastPercent = 0;
            long lastPublishTime = System.currentTimeMillis();
            if (listener != null) {
                listener.onProgress(lastPercent);
            }
            raf.seek(fileLen - 6);
            byte[] footer = new byte[6];
            raf.readFully(footer);
            if (footer[2] != (byte) 0xff || footer[3] != (byte) 0xff) {
                throw new SignatureException("no signature in file (no footer)");
            }
            int commentSize = (footer[4] & 0xff) | ((footer[5] & 0xff) << 8);
            int signatureStart = (footer[0] & 0xff) | ((footer[1] & 0xff) << 8);
            byte[] eocd = new byte[commentSize + 22];
            raf.seek(fileLen - (commentSize + 22));
            raf.readFully(eocd);
            if (eocd[0] != (byte) 0x50 || eocd[1] != (byte) 0x4b || eocd[2] != (byte) 0x05 || eocd[3] != (byte) 0x06) {
                throw new SignatureException("no signature in file (bad footer)");
            }
            for (int i = 4; i < eocd.length - 3; ++i) {
                if (eocd[i] == (byte) 0x50 && eocd[i + 1] == (byte) 0x4b && eocd[i + 2] == (byte) 0x05
                        && eocd[i + 3] == (byte) 0x06) {
                    throw new SignatureException("EOCD marker found after start of EOCD");
                }
            }
            SignerBlock block = SignerBlock.parse(eocd, commentSize + 22 - signatureStart, signatureStart);
            PublicKey signatureKey = block.certificate.getPublicKey();
            boolean verified = false;
            for (X509Certificate c : trustedCertificates(deviceCertsZipFile)) {
                if (c.getPublicKey().equals(signatureKey)) {
                    verified = true;
                    break;
                }
            }
            if (!verified) {
                throw new SignatureException("signature doesn't match any trusted key");
            }
            Signature signature = Signature.getInstance(block.digest + "with"
                    + ("EC".equals(signatureKey.getAlgorithm()) ? "ECDSA" : signatureKey.getAlgorithm()));
            signature.initVerify(signatureKey);
            long toRead = fileLen - commentSize - 2;
            long soFar = 0;
            raf.seek(0);
            byte[] buffer = new byte[4096];
            while (soFar < toRead) {
                int size = raf.read(buffer, 0, (int) Math.min(buffer.length, toRead - soFar));
                if (size == -1) {
                    break;
                }
                signature.update(buffer, 0, size);
                soFar += size;
                if (listener != null) {
                    long now = System.currentTimeMillis();
                    int p = (int) (soFar * 100 / toRead);
                    if (p > lastPercent && now - lastPublishTime > 500) {
                        lastPercent = p;
                        lastPublishTime = now;
                        listener.onProgress(lastPercent);
                    }
                }
            }
            if (listener != null) {
                listener.onProgress(100);
            }
            if (Thread.interrupted()) {
                throw new SignatureException("verification was interrupted");
            }
            // Once the signature holds this returns, where the real method also reads a
            // compatibility.zip entry and checks it against the device.
            if (!signature.verify(block.signature)) {
                throw new SignatureException("signature digest verification failed");
            }
        }
    }

    @Implementation
    protected static void installPackage(Context context, File packageFile, boolean processed) throws IOException {
        // The processed flag is ignored and the path is kept, where the real method names a
        // package under /data/ as @/cache/recovery/block.map and, when processed is true, fails if
        // that map is missing.
        String filename = packageFile.getCanonicalPath();
        String command = "--update_package=" + filename + "\n"
                + "--locale=" + Locale.getDefault().toLanguageTag() + "\n";
        if (filename.endsWith("_s.zip")) {
            command += "--security\n";
        }
        System.out.println("[recovery] !!! REBOOTING TO INSTALL " + filename + " !!!");
        BootControl.setRecoveryCommand(command);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        pm.reboot(PowerManager.REBOOT_RECOVERY_UPDATE);
    }

    private static List<X509Certificate> trustedCertificates(File zipFile) throws IOException, GeneralSecurityException {
        if (zipFile == null) {
            // A null argument tries the OTA_CERTS profile path before the device default, where
            // the real method goes straight to /system/etc/security/otacerts.zip.
            String configured = DeviceProfile.get(CERTS_KEY);
            zipFile = new File(configured != null ? configured : DEFAULT_CERTS);
        }
        List<X509Certificate> trusted = new ArrayList<>();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                try (InputStream is = zip.getInputStream(entries.nextElement())) {
                    trusted.add((X509Certificate) cf.generateCertificate(is));
                }
            }
        }
        return trusted;
    }

    /** The parts of a PKCS#7 SignedData block the check needs: first certificate, first signer. */
    private static final class SignerBlock {
        X509Certificate certificate;
        String digest;
        byte[] signature;

        static SignerBlock parse(byte[] data, int offset, int length) throws GeneralSecurityException {
            try {
                Der contentInfo = new Der(data, offset, offset + length).enter(0x30);
                contentInfo.skip(0x06);
                Der signedData = contentInfo.enter(0xa0).enter(0x30);
                signedData.skip(0x02);
                signedData.skip(0x31);
                signedData.skip(0x30);
                SignerBlock block = new SignerBlock();
                if (signedData.peek() != 0xa0) {
                    throw new SignatureException("signature contains no certificates");
                }
                Der certs = signedData.enter(0xa0);
                block.certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(data, certs.pos, certs.end - certs.pos));
                if (signedData.peek() == 0xa1) {
                    signedData.skip(0xa1);
                }
                Der signerInfos = signedData.enter(0x31);
                if (signerInfos.pos >= signerInfos.end) {
                    throw new SignatureException("signature contains no signedData");
                }
                Der signer = signerInfos.enter(0x30);
                signer.skip(0x02);
                signer.skip(0x30);
                block.digest = digestName(signer.enter(0x30).oid());
                if (signer.peek() == 0xa0) {
                    throw new SignatureException("signed attributes are not supported");
                }
                signer.skip(0x30);
                block.signature = signer.contents(0x04);
                return block;
            } catch (IndexOutOfBoundsException e) {
                throw new SignatureException("malformed PKCS#7 signature block", e);
            }
        }

        private static String digestName(String oid) throws SignatureException {
            switch (oid) {
                case "1.3.14.3.2.26":
                    return "SHA1";
                case "2.16.840.1.101.3.4.2.1":
                    return "SHA256";
                case "2.16.840.1.101.3.4.2.2":
                    return "SHA384";
                case "2.16.840.1.101.3.4.2.3":
                    return "SHA512";
                default:
                    throw new SignatureException("unknown digest algorithm " + oid);
            }
        }
    }

    /** Reads DER elements one after the other between pos and end. */
    private static final class Der {
        final byte[] b;
        int pos;
        final int end;

        Der(byte[] b, int pos, int end) {
            this.b = b;
            this.pos = pos;
            this.end = end;
        }

        int peek() {
            return pos < end ? b[pos] & 0xff : -1;
        }

        /** The element of the given tag that comes next, as a reader of its contents. */
        Der enter(int tag) throws SignatureException {
            if (peek() != tag) {
                throw new SignatureException("malformed PKCS#7 signature block: tag " + peek() + ", expected " + tag);
            }
            int p = pos + 1;
            int len = b[p++] & 0xff;
            if (len >= 0x80) {
                int bytes = len & 0x7f;
                len = 0;
                for (int i = 0; i < bytes; i++) {
                    len = (len << 8) | (b[p++] & 0xff);
                }
            }
            if (p + len > end) {
                throw new SignatureException("malformed PKCS#7 signature block: length");
            }
            pos = p + len;
            return new Der(b, p, p + len);
        }

        void skip(int tag) throws SignatureException {
            enter(tag);
        }

        byte[] contents(int tag) throws SignatureException {
            Der d = enter(tag);
            byte[] out = new byte[d.end - d.pos];
            System.arraycopy(b, d.pos, out, 0, out.length);
            return out;
        }

        String oid() throws SignatureException {
            byte[] v = contents(0x06);
            StringBuilder s = new StringBuilder().append(v[0] / 40).append('.').append(v[0] % 40);
            long n = 0;
            for (int i = 1; i < v.length; i++) {
                n = (n << 7) | (v[i] & 0x7f);
                if ((v[i] & 0x80) == 0) {
                    s.append('.').append(n);
                    n = 0;
                }
            }
            return s.toString();
        }
    }
}
