/*
 * Static lookup tables, filled once in the static initializer and only read afterwards. One maps
 * field classes to SQLite column types; the other maps classes to converters. Table creation asks
 * it for column types.
 */
package com.ixlalor.framework.db.converter;

import java.util.HashMap;
import java.util.Map;

/**
 * The field types a table can store, with their SQLite column types, and the converters for the
 * values that SQLite cannot take as they are.
 */
public final class ConverterRegistry {

    /**
     * Both primitive and boxed classes are keys, because Field.getType returns int.class for an
     * int field and Integer.class for an Integer field.
     */
    private static final Map<Class<?>, String> COLUMN_TYPES = new HashMap<>();

    private static final Map<Class<?>, Converter> CONVERTERS = new HashMap<>();

    static {
        for (Class<?> type : new Class<?>[] {int.class, Integer.class, long.class, Long.class,
                short.class, Short.class, byte.class, Byte.class, boolean.class, Boolean.class}) {
            COLUMN_TYPES.put(type, "INTEGER");
        }
        for (Class<?> type : new Class<?>[] {float.class, Float.class, double.class, Double.class}) {
            COLUMN_TYPES.put(type, "REAL");
        }
        COLUMN_TYPES.put(String.class, "TEXT");
        COLUMN_TYPES.put(byte[].class, "BLOB");

        // Booleans are stored as 1 or 0.
        CONVERTERS.put(Boolean.class, value -> ((Boolean) value) ? 1 : 0);
    }

    private ConverterRegistry() {
    }

    /** Returns null when values of this type are stored as they are. */
    public static Converter getConverter(Class<?> type) {
        // Only Boolean.class has a converter; for example, Boolean.TRUE becomes 1.
        return CONVERTERS.get(type);
    }

    public static boolean isSupportedType(Class<?> type) {
        // True only for the classes listed in the static initializer; for example, Date.class
        // gives false.
        return COLUMN_TYPES.containsKey(type);
    }

    /** The SQLite column type for a supported field type, else null. */
    public static String getColumnType(Class<?> type) {
        return COLUMN_TYPES.get(type);
    }
}
