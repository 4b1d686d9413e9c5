/*
 * Writes downloaded bytes into a ".tmp" file in the OTA directory, starting at a given offset so a
 * download range can resume where it left off.
 */
package com.ixlalor.opbackup.download.task;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.utils.FileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TempFileWriter {
    private RandomAccessFile file;

    // Opens the temporary file (creating it if needed) positioned at startPos.
    public TempFileWriter(String localName, long startPos) throws IOException {
        File itemFile = new File(FileManager.getOtaDir() + File.separator + localName + ".tmp");
        try {
            if (!itemFile.exists()) {
                Logger.log("SaveItemFile", "SaveItemFile createNewFile");
                itemFile.createNewFile();
            }
            // Mode "rwd" makes each write reach storage synchronously, so bytes already written
            // survive an interrupted download.
            this.file = new RandomAccessFile(itemFile, "rwd");
            // Later writes land from startPos onward; any existing bytes before that position stay
            // in place.
            this.file.seek(startPos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so concurrent callers sharing one writer never interleave a write; returns len
     * on success or -1 on IOException.
     */
    public synchronized int write(byte[] bytes, int offset, int len) {
        try {
            this.file.write(bytes, offset, len);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return len;
    }

    public void close() throws IOException {
        // The file field stays null when opening threw FileNotFoundException, so close skips it.
        if (this.file != null) {
            this.file.close();
        }
    }
}
