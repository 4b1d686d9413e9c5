/*
 * Pairs a stored field with its column name, resolved once at construction, and routes value reads
 * and writes through the accessor it is given.
 */
package com.ixlalor.framework.db.table;

import android.database.Cursor;

import com.ixlalor.framework.database.PluginInfo;
import com.ixlalor.framework.db.converter.ConverterRegistry;
import com.ixlalor.framework.db.util.ColumnUtils;

import java.lang.reflect.Field;

/** One stored field of an entity class and its column. */
public class ColumnInfo {

    private final Field field;
    private final PluginInfo.Accessor accessor;
    private final String columnName;

    public ColumnInfo(Class<?> entityType, Field field, PluginInfo.Accessor accessor) {
        this.field = field;
        this.accessor = accessor;
        this.columnName = ColumnUtils.getColumnName(field);
    }

    public String getColumnName() {
        return columnName;
    }

    /** The Column definition if one is given, else the SQL type of the field. */
    public String getColumnDefinition() {
        String definition = ColumnUtils.getColumnDefinition(field);
        // For example, an int field with no definition gets INTEGER; a type that ConverterRegistry
        // does not list yields null.
        return definition != null ? definition : ConverterRegistry.getColumnType(field.getType());
    }

    public Object getValue(Object entity) {
        // Returns the column-ready value, the same form that save binds.
        return accessor.get(entity, field);
    }

    public void setValue(Object entity, Cursor cursor, int index) {
        // index must come from the same cursor; DatabaseConfig.findAll skips columns whose index
        // is -1 before calling this.
        accessor.set(entity, field, cursor, index);
    }
}
