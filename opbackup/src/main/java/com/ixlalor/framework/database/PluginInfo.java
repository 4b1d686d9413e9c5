/*
 * Converts values between entity fields and SQLite columns by reflection. Accessor.get reads a
 * field and passes it through ColumnUtils.toDatabaseValue for writing. Accessor.set picks the
 * Cursor getter from the field's declared type for reading. Accessor holds no state of its own.
 */
package com.ixlalor.framework.database;

import android.database.Cursor;

import com.ixlalor.framework.db.util.ColumnUtils;

import java.lang.reflect.Field;

/**
 * What the tables of one database share: the accessor that moves values between entity fields
 * and table columns.
 */
public class PluginInfo {

    public Accessor newAccessor() {
        return new Accessor();
    }

    /** Reads and writes entity fields directly, converting values to and from SQLite's types. */
    public static class Accessor {

        /** The field's value as it is stored in its column. */
        public Object get(Object entity, Field field) {
            try {
                // setAccessible lets private fields be read.
                field.setAccessible(true);
                return ColumnUtils.toDatabaseValue(field.get(entity));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Sets the field from the cursor's column at index; a NULL leaves a primitive field alone. */
        public void set(Object entity, Field field, Cursor cursor, int index) {
            Class<?> type = field.getType();
            Object value;
            if (cursor.isNull(index)) {
                if (type.isPrimitive()) {
                    return;
                }
                value = null;
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == short.class || type == Short.class) {
                value = cursor.getShort(index);
            } else if (type == byte.class || type == Byte.class) {
                // Read as an int and narrowed, so a stored 300 becomes 44.
                value = (byte) cursor.getInt(index);
            } else if (type == boolean.class || type == Boolean.class) {
                // Any nonzero integer reads as true, 0 as false.
                value = cursor.getInt(index) != 0;
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(index);
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == byte[].class) {
                value = cursor.getBlob(index);
            } else {
                // Every other type, String included, is read as text; a field that cannot hold a
                // String makes field.set throw IllegalArgumentException.
                value = cursor.getString(index);
            }
            try {
                field.setAccessible(true);
                field.set(entity, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
