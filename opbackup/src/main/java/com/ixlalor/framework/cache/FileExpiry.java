package com.ixlalor.framework.cache;

import java.io.File;

/**
 * 文件过期类
 */
public final class FileExpiry {

    /**
     * 判断文件是否过期
     * @param fp 文件
     * @param limit 过期限制
     */
    public static boolean isExpired(File fp, long limit) {
        long now = System.currentTimeMillis();
        long age = now - fp.lastModified();
        // limit is in milliseconds. A modification time in the future also counts as expired.
        // lastModified returns 0 for a missing file, which makes the age huge.
        return age < 0 || age >= limit;
    }

    /**
     * 判断文件是否新鲜(非过期)
     * @param path 文件的绝对路径
     * @param limit 过期时间限制
     */
    public static boolean isFresh(String path, long limit) {
        return isFresh(path, limit, true);
    }

    /**
     * 判断文件是否新鲜(非过期)
     * @param path 指定文件的绝对路径
     * @param limit 过期时间限制
     * @param autoRemove 是否自动删除过期文件
     */
    public static boolean isFresh(String path, long limit, boolean autoRemove) {
        // Missing files are reported as not fresh. Expired files are deleted when autoRemove is
        // true, and the result of the delete is ignored.
        File fp = new File(path);
        if (!fp.exists())
            return false;

        if (!isExpired(fp, limit)) {
            return true;
        }

        if (autoRemove) {
            fp.delete();
        }
        return false;
    }

    /**
     * 判断文件是否新鲜(非过期)
     * @param fp 文件对象
     * @param limit 过期时间限制
     * @param autoRemove 是否自动删除过期文件
     */
    public static boolean isFresh(File fp, long limit, boolean autoRemove) {
        if (!fp.exists())
            return false;

        if (!isExpired(fp, limit)) {
            return true;
        }

        if (autoRemove) {
            fp.delete();
        }
        return false;
    }

}
