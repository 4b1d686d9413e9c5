/*
 * Builds and alters zip files for tests with java.util.zip and the standard ZIP layout. zip writes
 * stored entries, firstEntryDataOffset locates the raw bytes of the first entry, and
 * cutCentralDirectory truncates a zip to its local entries.
 */
package com.ixlalor.opbackup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Update packages for tests: zips of stored entries, as OTA packages hold them. */
public final class OtaTestPackages {
    private OtaTestPackages() {
    }

    /** Writes the entries (name, text, name, text, ...) in this order. */
    public static File zip(File file, String... namesAndTexts) throws IOException {
        // Entries come in name/text pairs; an odd count fails with ArrayIndexOutOfBoundsException
        // on the missing text.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                byte[] data = namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry entry = new ZipEntry(namesAndTexts[i]);
                // ZipOutputStream needs size and CRC before putNextEntry for a STORED entry, so
                // both are computed from the data first. The bytes then sit uncompressed in the
                // file.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        }
        return file;
    }

    /** Where the first entry's data starts: after its 30-byte local header, name and extra field. */
    public static long firstEntryDataOffset(File zip) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(zip.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Name length and extra-field length are the little-endian shorts at offsets 26 and 28.
        // For "payload.bin" with no extra field that gives 30 + 11 + 0 = 41.
        return 30 + header.getShort(26) + header.getShort(28);
    }

    /** Drops the central directory, so ZipFile refuses the file and only a ZipInputStream reads it. */
    public static void cutCentralDirectory(File zip) throws IOException {
        byte[] bytes = Files.readAllBytes(zip.toPath());
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The end-of-central-directory record is at least 22 bytes long, so the backward search
        // starts there and walks past any archive comment to the record's signature.
        int end = bytes.length - 22;
        while (buffer.getInt(end) != 0x06054b50) {
            end--;
        }
        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            // Offset 16 of that record holds where the central directory begins, so cutting the
            // file there leaves only local headers and data.
            file.setLength(buffer.getInt(end + 16));
        }
    }
}
