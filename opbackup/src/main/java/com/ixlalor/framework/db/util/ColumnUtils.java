/*
 * Reads a model class's fields by reflection to decide how each maps to a database column, using
 * the Column, PrimaryKey, Transient and Ignore annotations. It covers accessor methods, column
 * name, definition, uniqueness, nullability and transient or ignored status. Accessor lookup uses
 * declared methods only, so the getter and setter searches walk up the superclass chain
 * themselves. toDatabaseValue passes a field value through a registered converter before storage.
 */
package com.ixlalor.framework.db.util;

import android.text.TextUtils;

import com.ixlalor.framework.db.annotation.Column;
import com.ixlalor.framework.db.annotation.Ignore;
import com.ixlalor.framework.db.annotation.PrimaryKey;
import com.ixlalor.framework.db.annotation.Transient;
import com.ixlalor.framework.db.converter.Converter;
import com.ixlalor.framework.db.converter.ConverterRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 列处理工具类
 */
public class ColumnUtils {

    private static final String ID_KEY = "id";

    private static final String ID_COLUMN_NAME = "_id";

    private static final String TAG = "ColumnUtils";

    private ColumnUtils() {}

    /**
     * Primitive boolean fields try the is-style name first, then fall back to getX; for a boolean
     * field enabled this tries isEnabled, then getEnabled. The search climbs superclasses until
     * the superclass is Object, then returns null.
     */
    public static Method findGetter(final Class<?> clazz, final Field field) {
        Method getter = null;
        String fieldName = field.getName();
        if (field.getType() == boolean.class) {
            getter = findBooleanGetter(clazz, fieldName);
        }

        if (getter == null) {
            String methodName = "get" + fieldName.substring(0, 1).toUpperCase()
                    + fieldName.substring(1);
            try {
                getter = clazz.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException ignored) {
            }
        }

        if (getter == null && !Object.class.equals(clazz.getSuperclass())) {
            return findGetter(clazz.getSuperclass(), field);
        }
        return getter;
    }

    /**
     * Looks for a one-argument setX taking the field's exact type, trying a boolean-specific name
     * first. A boolean field isActive tries setActive, then setIsActive; a field enabled tries
     * setEnabled.
     */
    public static Method findSetter(final Class<?> clazz, final Field field) {
        Method setter = null;
        String fieldName = field.getName();
        if (field.getType() == boolean.class) {
            setter = findBooleanSetter(clazz, field);
        }

        if (setter == null) {
            String methodName = "set" + fieldName.substring(0, 1).toUpperCase()
                    + fieldName.substring(1);
            try {
                setter = clazz.getDeclaredMethod(methodName, field.getType());
            } catch (NoSuchMethodException ignored) {
            }
        }

        if (setter == null && !Object.class.equals(clazz.getSuperclass())) {
            return findSetter(clazz.getSuperclass(), field);
        }
        return setter;
    }

    public static boolean isIgnored(final Class<?> clazz, final Field field) {
        Ignore ignore = field.getAnnotation(Ignore.class);
        if (ignore == null) {
            ignore = field.getAnnotation(Ignore.class);
        }
        return ignore != null;
    }

    /**
     * The Column name wins over the PrimaryKey name, which wins over the field name. Any result
     * equal to id ignoring case becomes _id, so a field Id maps to _id while userName stays
     * userName.
     */
    public static String getColumnName(final Field field) {
        Column column = field.getAnnotation(Column.class);
        if (column != null && !TextUtils.isEmpty(column.name())) {
            return normalizeColumnName(column.name());
        }

        PrimaryKey primaryKey = field.getAnnotation(PrimaryKey.class);
        if (primaryKey != null && !TextUtils.isEmpty(primaryKey.name())) {
            return normalizeColumnName(primaryKey.name());
        }

        return normalizeColumnName(field.getName());
    }

    // 这里对列名统一处理. 例如:field id 映射成列 _id
    private static String normalizeColumnName(final String columnName) {
        String result = columnName;
        if (!TextUtils.isEmpty(columnName) && ID_KEY.equalsIgnoreCase(columnName)) {
            result = ID_COLUMN_NAME;
        }
        return result;
    }

    /**
     * Returns null, not an empty string, when there is no Column annotation or its definition is
     * empty.
     */
    public static String getColumnDefinition(final Field field) {
        Column column = field.getAnnotation(Column.class);
        if (column != null && !TextUtils.isEmpty(column.definition())) {
            return column.definition();
        } else {
            return null;
        }
    }

    public static boolean isTransient(final Field field) {
        return field.getAnnotation(Transient.class) != null;
    }

    public static boolean isColumn(final Field field) {
        return field.getAnnotation(Column.class) != null;
    }

    public static boolean isUnique(final Field field) {
        Column column = field.getAnnotation(Column.class);
        if (column != null) {
            return column.unique();
        } else {
            return false;
        }
    }

    /**
     * Fields without a Column annotation count as nullable here and as not unique in isUnique.
     */
    public static boolean isNullable(final Field field) {
        Column column = field.getAnnotation(Column.class);
        if (column != null) {
            return column.nullable();
        } else {
            return true;
        }
    }

    /**
     * The converter is chosen by the value's runtime class. With none registered the value is
     * returned unchanged, and null stays null.
     */
    public static Object toDatabaseValue(final Object fieldValue) {
        if (fieldValue == null) return null;
        final Converter converter = ConverterRegistry.getConverter(fieldValue.getClass());
        return converter != null ? converter.convert(fieldValue) : fieldValue;
    }

    /**
     * True only for names like isOpen, where is is followed by an uppercase letter; island does
     * not qualify.
     */
    private static boolean startsWithIs(final String name) {
        return name != null && name.length() > 2 && name.startsWith("is")
                && Character.isUpperCase(name.charAt(2));
    }

    private static Method findBooleanGetter(final Class<?> clazz, final String fieldName) {
        String methodName;
        if (startsWithIs(fieldName)) {
            methodName = fieldName;
        } else {
            methodName = "is" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        }

        Method getter;
        try {
            getter = clazz.getDeclaredMethod(methodName);
        } catch (NoSuchMethodException ex) {
            getter = null;
        }

        return getter;
    }

    private static Method findBooleanSetter(final Class<?> clazz, final Field field) {
        final String fieldName = field.getName();
        String methodName;
        // A field isOpen drops its prefix and maps to setOpen; other boolean fields keep their
        // whole name.
        if (startsWithIs(field.getName())) {
            methodName = "set" + fieldName.substring(2, 3).toUpperCase() + fieldName.substring(3);
        } else {
            methodName = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        }

        Method setter;
        try {
            setter = clazz.getDeclaredMethod(methodName, field.getType());
        } catch (NoSuchMethodException ex) {
            setter = null;
        }
        return setter;
    }
}
