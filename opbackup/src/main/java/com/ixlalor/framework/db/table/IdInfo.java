/*
 * Holds the key field and its column name, resolved once by ColumnUtils; DatabaseConfig uses both
 * to build the PRIMARY KEY column and to read and write the key.
 */
package com.ixlalor.framework.db.table;

import com.ixlalor.framework.db.util.ColumnUtils;

import java.lang.reflect.Field;

/** The key field of an entity class and its column. */
public class IdInfo {

    private final Field field;
    private final String columnName;

    public IdInfo(Class<?> entityType, Field field) {
        this.field = field;
        this.columnName = ColumnUtils.getColumnName(field);
    }

    public Field getField() {
        return field;
    }

    public String getColumnName() {
        return columnName;
    }
}
