/*
 * Holds one column name paired with its value, both set in the constructor and only read
 * afterwards.
 */
package com.ixlalor.framework.db.util;

/**
 * 列值类
 */
public class ColumnValue {

    private String name;
    private Object value;

    public ColumnValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

}
