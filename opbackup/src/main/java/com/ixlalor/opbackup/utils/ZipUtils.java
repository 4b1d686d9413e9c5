/*
 * Static helpers that create, extract and inspect zip archives of local files. unzip streams each
 * entry into a tree under outPath, and resolveEntryFile rejects any entry whose canonical path
 * falls outside that tree. unzipAs sends every file entry to one named target. zip walks a file or
 * directory recursively through addToZip. Entry names are taken relative to the source's parent,
 * so the archive's top level is the source's own name. openZipEntry and listZipEntries read an
 * archive without extracting it.
 */
package com.ixlalor.opbackup.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static final String ZIP_TAG = "ZIP";

    public static void unzip(String zipPath, String outPath) throws IOException {
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipPath));
        // A trailing slash is trimmed so joined paths do not double it, e.g. "/data/out/" becomes
        // "/data/out".
        if (outPath != null && outPath.endsWith("/")) {
            outPath = outPath.substring(0, outPath.length() - 1);
        }

        for (ZipEntry entry; null != (entry = zipIn.getNextEntry()); ) {
            String path = entry.getName();
            // Directory entry names end in '/', so their last character is dropped: "a/b/" becomes
            // "a/b" and creates outPath/a/b with any missing parents.
            if (entry.isDirectory()) {
                // Entry is directory.
                path = path.substring(0, path.length() - 1);
                resolveEntryFile(outPath, path).mkdirs();
            } else {
                // Entry is file.
                Log.e(ZIP_TAG, outPath + File.separator + path);
                File file = resolveEntryFile(outPath, path);
                if (!file.exists()) {
                    Log.e(ZIP_TAG, "Create the file:" + outPath + File.separator + path);
                    // Parents are made here because a file entry may come before, or without, an
                    // entry for its directory.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }

                // Opening the stream truncates an existing file, so earlier contents are replaced.
                FileOutputStream outStream = new FileOutputStream(file);
                byte[] bytes = new byte[8192];
                int readLength;
                // read returns -1 at the end of the current entry, not of the archive, so this
                // loop copies one entry, and getNextEntry then moves on.
                while (-1 != (readLength = zipIn.read(bytes))) {
                    outStream.write(bytes, 0, readLength);
                    outStream.flush();
                }

                outStream.close();
            }
        }

        zipIn.close();
    }

    /**
     * Joins outPath and the entry name, then compares canonical paths. With outPath "/data/out"
     * and name "../x", the file resolves to "/data/x", which lacks the prefix "/data/out/", so an
     * IOException is thrown.
     */
    private static File resolveEntryFile(String outPath, String path) throws IOException {
        File file = new File(outPath + File.separator + path);
        String basePath = new File(outPath + File.separator).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling such as "/data/outer" does not pass as lying
        // inside "/data/out".
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + path);
        }
        return file;
    }

    // Writes the contents of every file entry to outPath/asName, ignoring the entry names.
    public static void unzipAs(String zipPath, String outPath, String asName) throws IOException {
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipPath));

        for (ZipEntry entry; null != (entry = zipIn.getNextEntry()); ) {
            if (entry.isDirectory()) {
                // Entry is directory. Only outPath is made, since no entry keeps its own name.
                new File(outPath).mkdirs();
            } else {
                // Entry is file.
                Log.e(ZIP_TAG, outPath + File.separator + asName);
                // Each file entry reopens and truncates this same file, so after the loop it holds
                // only the bytes of the last file entry.
                File file = new File(outPath + File.separator + asName);
                if (!file.exists()) {
                    Log.e(ZIP_TAG, "Create the file:" + outPath + File.separator + asName);
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }

                FileOutputStream outStream = new FileOutputStream(file);
                byte[] bytes = new byte[1024];
                int readLength;
                while (-1 != (readLength = zipIn.read(bytes))) {
                    outStream.write(bytes, 0, readLength);
                    outStream.flush();
                }

                outStream.close();
            }
        }

        zipIn.close();
    }

    public static void zip(String sourcePath, String outPath) throws IOException {
        ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(outPath));
        File sourceFile = new File(sourcePath);
        // For sourcePath "/sd/data", parent is "/sd/" and the first entry name is "data", so the
        // archive holds names like "data/a.txt".
        addToZip(sourceFile.getParent() + File.separator, sourceFile.getName(), zipOut);
        zipOut.finish();
        zipOut.close();
    }

    /**
     * parent + path locates the file on disk, while path alone becomes the entry name, which keeps
     * names relative to the source's parent.
     */
    private static void addToZip(String parent, String path, ZipOutputStream zipOut) throws IOException {
        if (zipOut == null) {
            return;
        }

        File file = new File(parent + path);
        if (file.isFile()) {
            // Is File
            FileInputStream inputStream = null;
            try {
                ZipEntry entry = new ZipEntry(path);
                inputStream = new FileInputStream(file);

                zipOut.putNextEntry(entry);

                int readLength;
                byte[] bytes = new byte[4096];
                while ((readLength = inputStream.read(bytes)) != -1) {
                    zipOut.write(bytes, 0, readLength);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // The failure is rethrown after logging, so zip aborts instead of writing a
                // partial entry silently.
                throw e;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                zipOut.closeEntry();
            }
        } else {
            // Is Path
            String fileList[] = file.list();
            // list() returns null for a path that is neither a readable directory nor a file, such
            // as a missing path, and that is reported as an error.
            if (fileList == null) {
                throw new IOException("Cannot list " + file);
            }
            // Only empty directories get their own entry, with a trailing separator. Non-empty
            // directories appear in the archive only through their files' names.
            if (fileList.length <= 0) {
                ZipEntry entry = new ZipEntry(path + File.separator);
                zipOut.putNextEntry(entry);
                zipOut.closeEntry();
            }
            for (int i = 0; i < fileList.length; i++) {
                addToZip(parent, path + File.separator + fileList[i], zipOut);
            }
        }
    }

    /**
     * The returned stream reads the entry called name.
     */
    public static InputStream openZipEntry(String zipPath, String name) throws IOException {
        ZipFile zipFile = new ZipFile(zipPath);
        ZipEntry entry = zipFile.getEntry(name);

        // Closing the returned stream closes the archive as well.
        return new FilterInputStream(zipFile.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                zipFile.close();
            }
        };
    }

    /**
     * Builds File objects from entry names alone, in archive order, without resolving them against
     * any directory. Directory names lose their trailing slash. The flags choose which kinds are
     * kept, so passing both as false yields an empty list.
     */
    public static List<File> listZipEntries(String zipPath, boolean findDirs, boolean findFiles)
            throws IOException {

        ArrayList<File> entries = new ArrayList<>();
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipPath));

        for (ZipEntry entry; null != (entry = zipIn.getNextEntry()); ) {
            String path = entry.getName();
            if (entry.isDirectory()) {
                // Entry is directory.
                path = path.substring(0, path.length() - 1);
                File file = new File(path);
                if (findDirs) {
                    entries.add(file);
                }
            } else {
                // Entry is file.
                File file = new File(path);
                if (findFiles) {
                    entries.add(file);
                }
            }
        }

        zipIn.close();

        return entries;
    }
}
