/*
 * Builds an update package for the given version with PackageTool and saves it as VERSION.zip in
 * the given folder, optionally with one bit flipped so an install of it fails.
 */
package com.ixlalor.localupdate;

import com.ixlalor.opbackup.OtaTestPackages;
import com.ixlalor.stubs.server.PackageTool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

/** Writes a local A/B update package (the update server's package maker) as the tests push it to storage. */
public final class LocalPackages {

    private LocalPackages() {
    }

    /** corrupt changes one payload byte after the hashes are taken. */
    public static File write(File dir, String version, boolean corrupt) throws IOException, GeneralSecurityException {
        File file = new File(dir, version + ".zip");
        byte[] zip = PackageTool.make(version, null, 4096, true);
        Files.write(file.toPath(), zip);
        if (corrupt) {
            // The clean zip must already be on disk because firstEntryDataOffset reads the file;
            // the XOR flips the lowest bit of the byte 1000 past that offset, and the array is
            // then written over the file again.
            zip[(int) OtaTestPackages.firstEntryDataOffset(file) + 1000] ^= 1;
            Files.write(file.toPath(), zip);
        }
        return file;
    }
}
