/*
 * Update server stand-in (stubs/server): makes a test update package and signs it whole-file the
 * way RecoverySystem.verifyPackage checks it (PKCS#7 signature in the zip comment, 6-byte footer
 * [sigStart LE16, 0xff, 0xff, commentSize LE16]; the signature covers the file up to the comment
 * length field).
 *
 *   PackageTool make <out.zip> <otaVersion> [--from <otaVersion>] [--size <payload bytes>]
 *                    [--non-ab] [--keys <folder>/keys]
 *   PackageTool sign <in.zip> <out.zip> [--keys <folder>/keys]
 *
 * A/B packages hold payload.bin (stored, a small update_engine-style header "CrAU" + version +
 * manifest size + metadata signature size + manifest, then random data), payload_properties.txt
 * (FILE_HASH, FILE_SIZE, METADATA_HASH, METADATA_SIZE; hashes are Base64 SHA-256) and
 * META-INF/com/android/metadata (ota-type, ota-id, ota_version, pre-build, post-timestamp and
 * ota-streaming-property-files=payload.bin:<offset>:<size>,payload_properties.txt:<offset>:<size>).
 * Non-A/B packages hold META-INF/com/google/android/updater-script and the metadata.
 * The signing key is <keys>/ota-signing.p12; its certificate is <keys>/otacerts.zip (both made on
 * first use).
 */
package com.ixlalor.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackageTool {

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !(args[0].equals("make") || args[0].equals("sign"))) {
            System.err.println("usage: PackageTool make <out.zip> <otaVersion> [--from V] [--size N] [--non-ab] [--keys DIR]\n"
                    + "       PackageTool sign <in.zip> <out.zip> [--keys DIR]");
            System.exit(2);
        }
        String from = null;
        String keysDir = "keys";
        int size = 1 << 20;
        boolean ab = true;
        for (int i = 3; i < args.length; i++) {
            switch (args[i]) {
                case "--from": from = args[++i]; break;
                case "--size": size = Integer.parseInt(args[++i]); break;
                case "--keys": keysDir = args[++i]; break;
                case "--non-ab": ab = false; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ServerKeys keys = new ServerKeys(new File(keysDir));
        keys.ensureSigningKey();
        byte[] zip = args[0].equals("make")
                ? make(args[2], from, size, ab)
                : Files.readAllBytes(new File(args[1]).toPath());
        File out = new File(args[args[0].equals("make") ? 1 : 2]);
        Files.write(out.toPath(), sign(zip, keys.signingKey(), keys.signingCert()));
        System.out.println("signed package " + out + " (" + out.length() + " bytes); device certificate: "
                + keys.file("otacerts.zip"));
    }

    /** An unsigned package (no zip comment). */
    public static byte[] make(String version, String from, int payloadSize, boolean ab)
            throws IOException, GeneralSecurityException {
        ByteArrayOutputStream counted = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(counted)) {
            StringBuilder meta = new StringBuilder();
            if (ab) {
                byte[] payload = payload(version, payloadSize);
                long payloadOffset = putStored(zip, counted, "payload.bin", payload);
                byte[] props = properties(payload).getBytes(StandardCharsets.UTF_8);
                long propsOffset = putStored(zip, counted, "payload_properties.txt", props);
                meta.append("ota-type=AB\n");
                meta.append("ota-streaming-property-files=payload.bin:").append(payloadOffset).append(':')
                        .append(payload.length).append(",payload_properties.txt:").append(propsOffset)
                        .append(':').append(props.length).append('\n');
            } else {
                meta.append("ota-type=BLOCK\n");
                putStored(zip, counted, "META-INF/com/google/android/updater-script",
                        ("ui_print(\"test update " + version + "\");\n").getBytes(StandardCharsets.UTF_8));
            }
            meta.append("ota-id=").append(version).append('\n');
            meta.append("ota_version=").append(version).append('\n');
            if (from != null) {
                meta.append("from_version=").append(from).append('\n');
                meta.append("pre-build=").append(from).append('\n');
            }
            meta.append("post-timestamp=").append(System.currentTimeMillis() / 1000).append('\n');
            putStored(zip, counted, "META-INF/com/android/metadata", meta.toString().getBytes(StandardCharsets.UTF_8));
        }
        return counted.toByteArray();
    }

    /** Header "CrAU", major version 2, manifest size, metadata signature size 0, manifest, data. */
    static byte[] payload(String version, int size) {
        // The manifest is a single text line, unlike a real update_engine payload, whose manifest
        // is a protobuf of install operations; the bytes after it are random.
        byte[] manifest = ("ota_version=" + version + "\n").getBytes(StandardCharsets.UTF_8);
        int header = 4 + 8 + 8 + 4;
        ByteBuffer buf = ByteBuffer.allocate(Math.max(size, header + manifest.length));
        buf.put("CrAU".getBytes(StandardCharsets.US_ASCII)).putLong(2).putLong(manifest.length).putInt(0).put(manifest);
        byte[] rest = new byte[buf.remaining()];
        new SecureRandom().nextBytes(rest);
        buf.put(rest);
        return buf.array();
    }

    static String properties(byte[] payload) throws GeneralSecurityException {
        int metadataSize = 4 + 8 + 8 + 4 + (int) ByteBuffer.wrap(payload, 12, 8).getLong();
        MessageDigest all = MessageDigest.getInstance("SHA-256");
        MessageDigest meta = MessageDigest.getInstance("SHA-256");
        meta.update(payload, 0, metadataSize);
        Base64.Encoder b64 = Base64.getEncoder();
        return "FILE_HASH=" + b64.encodeToString(all.digest(payload)) + "\n"
                + "FILE_SIZE=" + payload.length + "\n"
                + "METADATA_HASH=" + b64.encodeToString(meta.digest()) + "\n"
                + "METADATA_SIZE=" + metadataSize + "\n";
    }

    /** Writes a stored entry and returns the offset of its data in the zip. */
    private static long putStored(ZipOutputStream zip, ByteArrayOutputStream counted, String name, byte[] data)
            throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        e.setCompressedSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setCrc(crc.getValue());
        zip.putNextEntry(e);
        long offset = counted.size();
        zip.write(data);
        zip.closeEntry();
        return offset;
    }

    /** Appends the whole-file signature as the zip comment. The input must have no comment. */
    public static byte[] sign(byte[] zip, PrivateKey key, X509Certificate cert)
            throws GeneralSecurityException, IOException {
        int n = zip.length;
        if (n < 22 || zip[n - 22] != 0x50 || zip[n - 21] != 0x4b || zip[n - 20] != 0x05 || zip[n - 19] != 0x06) {
            throw new IOException("not a zip without comment");
        }
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(zip, 0, n - 2);
        byte[] pkcs7 = Pkcs7.signedData(cert, s.sign());
        byte[] message = "signed by PackageTool\0".getBytes(StandardCharsets.US_ASCII);
        int commentSize = message.length + pkcs7.length + 6;
        int signatureStart = pkcs7.length + 6;
        if (commentSize > 0xffff) {
            throw new IOException("signature too large");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(zip, 0, n - 2);
        out.write(commentSize & 0xff);
        out.write(commentSize >> 8);
        out.write(message);
        out.write(pkcs7);
        out.write(new byte[]{(byte) signatureStart, (byte) (signatureStart >> 8), (byte) 0xff, (byte) 0xff,
                (byte) commentSize, (byte) (commentSize >> 8)});
        byte[] signed = out.toByteArray();
        // The verifier rejects an end-of-central-directory marker inside the comment.
        for (int i = n; i < signed.length - 3; i++) {
            if (signed[i] == 0x50 && signed[i + 1] == 0x4b && signed[i + 2] == 0x05 && signed[i + 3] == 0x06) {
                throw new IOException("signature holds an EOCD marker; make the package again");
            }
        }
        return signed;
    }

    /** Detached PKCS#7 SignedData with one signer (SHA-256, RSA) and no signed attributes. */
    static final class Pkcs7 {
        private static final byte[] OID_SIGNED_DATA = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x02};
        private static final byte[] OID_DATA = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x01};
        private static final byte[] OID_SHA256 = {0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01};
        private static final byte[] OID_RSA = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01};
        private static final byte[] NULL = {0x05, 0x00};
        private static final byte[] VERSION_1 = {0x02, 0x01, 0x01};

        static byte[] signedData(X509Certificate cert, byte[] signature) throws GeneralSecurityException {
            byte[] sha256 = tlv(0x30, OID_SHA256, NULL);
            byte[] signer = tlv(0x30, VERSION_1,
                    tlv(0x30, cert.getIssuerX500Principal().getEncoded(), tlv(0x02, cert.getSerialNumber().toByteArray())),
                    sha256,
                    tlv(0x30, OID_RSA, NULL),
                    tlv(0x04, signature));
            byte[] signedData = tlv(0x30, VERSION_1,
                    tlv(0x31, sha256),
                    tlv(0x30, OID_DATA),
                    tlv(0xa0, cert.getEncoded()),
                    tlv(0x31, signer));
            return tlv(0x30, OID_SIGNED_DATA, tlv(0xa0, signedData));
        }

        private static byte[] tlv(int tag, byte[]... parts) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (byte[] p : parts) {
                body.writeBytes(p);
            }
            int len = body.size();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(tag);
            if (len < 0x80) {
                out.write(len);
            } else {
                int bytes = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
                out.write(0x80 | bytes);
                for (int i = bytes - 1; i >= 0; i--) {
                    out.write(len >> (8 * i));
                }
            }
            out.writeBytes(body.toByteArray());
            return out.toByteArray();
        }
    }
}
