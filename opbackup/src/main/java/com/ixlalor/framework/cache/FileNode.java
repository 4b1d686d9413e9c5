/*
 * Describes one folder in a cache tree: its name, parent, child nodes, an integer type used as its
 * lookup id, and an optional expiry limit. Children are attached through addChild, which also
 * repoints their parent, and addFile builds a typed child in one step.
 */
package com.ixlalor.framework.cache;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 文件信息类
 */
public final class FileNode {

    private FileNode parent = null;

    private String name;

    /**
     * Stays null until the first child is added.
     */
    private Collection<FileNode> children;

    private int type = -1;

    private boolean limited = false;

    private long limit = -1;

    /**
     * @param name 文件夹的名字
     * @param parent 父文件夹
     */
    public FileNode(String name, FileNode parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public FileNode getParent() {
        return parent;
    }

    public Collection<FileNode> getChildren() {
        return children;
    }

    public void addChild(FileNode child) {
        if (children == null) {
            children = new ArrayList<FileNode>();
        }

        // Overwrites any earlier parent, so a node attached here resolves its folder under this
        // node.
        child.parent = this;
        children.add(child);
    }

    public void addChildren(Collection<FileNode> children) {
        if (children == null || children.size() == 0) {
            return;
        }

        for (FileNode child : children) {
            addChild(child);
        }
    }

    public void addFile(int type, String name, long limit) {
        FileNode child = new FileNode(name, this);
        child.type = type;

        // A limit of zero or less leaves the child unlimited with limit -1; addFile(2, "logs", 0)
        // gives a child of type 2 with no expiry.
        if (limit > 0) {
            child.limit = limit;
            child.limited = true;
        }

        this.addChild(child);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * 获取该对象是否有过期时间限制
     */
    public boolean isLimited() {
        return limited;
    }

    public void setLimited(boolean limited) {
        this.limited = limited;
    }

    /**
     * 获取该对象的过期时间限制
     */
    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

}
