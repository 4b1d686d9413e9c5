/*
 * Builds a directory tree: a root node named by the given path with type ROOT_LEVEL, plus the
 * nodes a subclass returns from getChildNodes.
 */
package com.ixlalor.framework.cache;

import java.util.Collection;

/**
 * 缓存模板类
 */
public abstract class CacheTemplate {
    public static final int ROOT_LEVEL = 1;

    protected FileNode root;

    public CacheTemplate(String rootDirectory) {
        this.initRoot(rootDirectory);
    }

    protected CacheTemplate() {}

    /**
     * 初始化根目录
     * @param path 文件路径
     */
    public void initRoot(String path) {
        root = new FileNode(path, null);
        root.setType(ROOT_LEVEL);

        // When initRoot is called from the public constructor, this call runs before any subclass
        // field initialisers.
        Collection<FileNode> children = getChildNodes();
        if (children != null && children.size() > 0) {
            root.addChildren(children);
        }
    }

    public FileNode getRoot() {
        return root;
    }

    /**
     * 获取所有子文件的结点
     */
    protected abstract Collection<FileNode> getChildNodes();

}
