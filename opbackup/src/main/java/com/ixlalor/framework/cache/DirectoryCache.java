/*
 * Turns a FileNode tree into folders on disk and records each folder under its node's type, so
 * callers can later fetch a folder or its absolute path by that number. loadAll walks the
 * provider's tree depth first from the root. It creates missing folders and clears expired files
 * from existing folders whose node has a limit.
 */
package com.ixlalor.framework.cache;

import com.android.internal.util.ArrayUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.LinkedList;

/**
 * 文件夹缓存类
 */
public final class DirectoryCache {

    private CacheTemplate provider;

    /**
     * Holds one entry per created or found folder, in visiting order. A second loadAll appends
     * again, and getDirectory returns the earliest match.
     */
    private LinkedList<Entry> entries;

    public DirectoryCache(CacheTemplate provider) {
        this.provider = provider;
        entries = new LinkedList<Entry>();
    }

    public boolean loadAll() {
        FileNode root = provider.getRoot();
        return createDirectories(root, true);
    }

    /**
     * 根据id获取对应的文件夹
     * @param id 文件的id
     */
    public File getDirectory(int id) {
        // Ids of zero or below never match, including the default type -1 of a plain FileNode.
        if (id <= 0)
            return null;
        for (Entry entry : entries) {
            if (entry.directoryId == id) {
                return entry.directory;
            }
        }
        return null;
    }

    /**
     * 获取指定id的文件的绝对路径
     * @param id 文件的id
     */
    public String getPath(int id) {
        File directory = getDirectory(id);
        return directory == null ? "" : directory.getAbsolutePath();
    }

    /**
     * Only regular files directly inside the folder are tested and deleted. With limit 60000, a
     * file modified 90 s ago has age 90000 and is removed.
     */
    private void deleteExpired(File folder, final long limit) {
        File[] files = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isFile()) {
                    return FileExpiry.isExpired(file, limit);
                }
                return false;
            }
        });

        if (ArrayUtils.isEmpty(files)) {
            return;
        }

        for (File file : files) {
            file.delete();
        }
    }

    private boolean createDirectories(FileNode node, boolean checkExpiry) {
        FileNode parent = node.getParent();
        String path;
        if (parent == null) {
            path = node.getName();
        } else {
            // The parent's folder is found by the parent's type, which works because a parent's
            // entry is added before its children are visited.
            File parentFolder = getDirectory(parent.getType());
            path = parentFolder.getAbsolutePath() + File.separator + node.getName();
        }

        File folder = new File(path);
        boolean success = false;
        if (!folder.exists()) {
            success = folder.mkdirs();
        } else {
            if (checkExpiry && node.isLimited()) {
                deleteExpired(folder, node.getLimit());
            }
            success = true;
        }

        // A folder that cannot be created stops the walk and loadAll returns false, leaving later
        // nodes unrecorded.
        if (!success)
            return false;

        entries.add(new Entry(node.getType(), folder));

        Collection<FileNode> children = node.getChildren();
        if (children != null) {
            for (FileNode childNode : children) {
                if (!createDirectories(childNode, true)) {
                    return false;
                }
            }
        }

        return success;
    }

    private static class Entry {
        int directoryId;
        File directory;

        public Entry(int id, File directory) {
            this.directoryId = id;
            this.directory = directory;
        }
    }

}
