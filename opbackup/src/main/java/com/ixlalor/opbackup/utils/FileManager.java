/*
 * Path helpers and deletion for the app's storage locations. OTA files live in the ".Ota"
 * directory under the external storage root. Internal storage queries go through
 * StorageEnvironment, which falls back to the default external directory when it finds no volume.
 */
package com.ixlalor.opbackup.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class FileManager {
    private static final String TAG = "FileManager";
    private static final String SEPARATOR = File.separator;

    public static final String OTA_DIR_NAME = ".Ota";
    public static final String H2_OTA_DIR_NAME = ".OnePlusH2Ota";
    public static final String TMP_SUFFIX = ".tmp";

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * mkdirs runs on every call and its result is ignored, so the returned directory may not exist
     * if creation failed.
     */
    public static File getOtaDir() {
        File otaDir = new File(getExternalStoragePath() + SEPARATOR + OTA_DIR_NAME);
        otaDir.mkdirs();
        return otaDir;
    }

    public static void deleteOtaDir() {
        deleteRecursively(new File(getExternalStoragePath() + SEPARATOR + OTA_DIR_NAME));
    }

    /**
     * No internal volume yields a null state, so this returns false.
     */
    public static boolean isStorageMounted(Context context) {
        return Environment.MEDIA_MOUNTED.equals(StorageEnvironment.getInternalVolumeState(context));
    }

    /**
     * Falls back to Environment's external storage directory when no internal volume was found.
     */
    public static String getStoragePath(Context context) {
        return StorageEnvironment.getInternalStorageDir(context).getAbsolutePath();
    }

    /**
     * Reads an environment variable, so the result is null when that variable is not set.
     */
    public static String getSecondaryStoragePath() {
        return System.getenv("SECONDARY_STORAGE");
    }

    /**
     * False for a missing file; the byte count must match exactly.
     */
    public static boolean isFileSizeMatch(String filePath, long expectFileSize) {
        File file = new File(filePath);
        return file.exists() && (file.length() == expectFileSize);
    }

    public static File[] getStorageVolumeFiles() {
        return StorageEnvironment.getAllVolumePaths();
    }

    /**
     * Null or empty paths are ignored, a missing path is only logged, and exceptions are printed
     * rather than thrown.
     */
    public static void deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                deleteRecursively(file);
            } else {
                Log.e(TAG, "deleteFile, " + filePath + " not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first: files at once, directories after their children. listFiles gives null
     * for a directory it cannot read, and then only the directory itself is tried. delete results
     * are ignored, so a child that fails to delete leaves its parent in place. A missing path is
     * neither file nor directory and is left alone.
     */
    private static void deleteRecursively(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null || children.length == 0) {
                file.delete();
                return;
            }
            for (File child : children) {
                deleteRecursively(child);
            }
            file.delete();
        }
    }
}
