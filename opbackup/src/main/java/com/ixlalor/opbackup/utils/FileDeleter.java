/*
 * Deletes a directory tree. deleteDirectory first empties the path through deleteContents, which
 * removes files and recurses into subdirectories, and then deletes the path itself, because
 * File.delete cannot remove a directory that still has entries.
 */
package com.ixlalor.opbackup.utils;

import java.io.File;

public class FileDeleter {
    public static final int DEFAULT_LIMIT = 300;

    /**
     * Returns false when the path is missing, is not a directory or cannot be listed; otherwise it
     * returns true only if at least one subdirectory was found.
     */
    private static boolean deleteContents(String path) {
        File dir = new File(path);

        if (!dir.exists()) {
            return false;
        }

        if (!dir.isDirectory()) {
            return false;
        }

        String[] children = dir.list();
        if (children == null) {
            return false;
        }

        boolean ret = false;

        for (int i = 0; i < children.length; i++) {
            File file = (path.endsWith(File.separator)) ? new File(path + children[i]) : new File(path + File.separator + children[i]);
            if (file.isFile()) {
                file.delete();
            }
            if (file.isDirectory()) {
                deleteContents(path + "/" + children[i]);
                deleteDirectory(path + "/" + children[i]);
                ret = true;
            }
        }

        return ret;
    }

    public static void deleteDirectory(String path) {
        try {
            deleteContents(path);
            File file = new File(path);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
