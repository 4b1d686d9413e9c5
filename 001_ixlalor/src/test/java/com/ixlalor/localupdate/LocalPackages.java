package com.ixlalor.localupdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a local A/B update package as the tests push it to storage: payload.bin (update_engine
 * payload header, a manifest naming the version, data), payload_properties.txt with the payload's
 * size and SHA-256, and the OTA metadata (ota-id, ota_version, streaming offsets).
 */
public final class LocalPackages {

    private LocalPackages() {
    }

    /** corrupt changes one payload byte after the hashes are taken. */
    public static File write(File dir, String version, boolean corrupt) throws IOException {
        byte[] manifest = ("ota_version=" + version + "\n").getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(4096);
        buf.put("CrAU".getBytes(StandardCharsets.US_ASCII)).putLong(2).putLong(manifest.length).putInt(0).put(manifest);
        byte[] payload = buf.array();
        int metadataSize = 24 + manifest.length;
        String props = "FILE_HASH=" + sha256(payload, payload.length) + "\nFILE_SIZE=" + payload.length
                + "\nMETADATA_HASH=" + sha256(payload, metadataSize) + "\nMETADATA_SIZE=" + metadataSize + "\n";
        if (corrupt) {
            payload[payload.length - 1] ^= 1;
        }
        File file = new File(dir, version + ".zip");
        try (FileOutputStream out = new FileOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            long payloadOffset = putStored(zip, out, "payload.bin", payload);
            byte[] propBytes = props.getBytes(StandardCharsets.UTF_8);
            long propsOffset = putStored(zip, out, "payload_properties.txt", propBytes);
            String meta = "ota-type=AB\nota-streaming-property-files=payload.bin:" + payloadOffset + ":" + payload.length
                    + ",payload_properties.txt:" + propsOffset + ":" + propBytes.length + "\nota-id=" + version
                    + "\nota_version=" + version + "\n";
            putStored(zip, out, "META-INF/com/android/metadata", meta.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static long putStored(ZipOutputStream zip, FileOutputStream out, String name, byte[] data)
            throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setCrc(crc.getValue());
        zip.putNextEntry(e);
        zip.flush();
        long offset = out.getChannel().position();
        zip.write(data);
        zip.closeEntry();
        return offset;
    }

    private static String sha256(byte[] data, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data, 0, length);
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
