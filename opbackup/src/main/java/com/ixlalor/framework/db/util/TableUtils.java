/*
 * Derives table metadata for an entity class by reflection: the table name, version and temporary
 * flag from the Table annotation, the primary key field, and a map from column name to ColumnInfo.
 * Names, id fields and column maps are kept in static concurrent maps for reuse across calls.
 * getColumnMap first resolves the id field through findIdField, then leaves that field out of the
 * columns it collects.
 */
package com.ixlalor.framework.db.util;

import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.framework.database.PluginInfo;
import com.ixlalor.framework.db.annotation.PrimaryKey;
import com.ixlalor.framework.db.annotation.Table;
import com.ixlalor.framework.db.converter.ConverterRegistry;
import com.ixlalor.framework.db.table.ColumnInfo;
import com.ixlalor.framework.db.table.IdInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 表处理工具类
 */
public class TableUtils {

    private static final String TAG = "TableUtils";

    /**
     * Keyed by the Class object, while the two caches below are keyed by canonical class name.
     */
    private static ConcurrentHashMap<Class, String> tableNameCache = new ConcurrentHashMap<Class, String>();

    private static ConcurrentHashMap<String, ConcurrentHashMap<String, ColumnInfo>> columnMapCache =
            new ConcurrentHashMap<String, ConcurrentHashMap<String, ColumnInfo>>();

    private static ConcurrentHashMap<String, IdInfo> idFieldCache =
            new ConcurrentHashMap<String, IdInfo>();

    private TableUtils() {}

    /**
     * 获取实体模型类对应的表名
     * @param entityType 实体模型类
     */
    public static String getTableName(final Class<?> entityType) {
        return resolveTableName(entityType, null);
    }

    /**
     * 获取实体模型类对应的表名
     * @param entityType 实体模型类
     * @param tableName 表名
     */
    public static String resolveTableName(final Class<?> entityType, String tableName) {
        // A caller-supplied name is returned as is and never cached.
        if (TextUtils.isEmpty(tableName)) {
            tableName = tableNameCache.get(entityType);
            if (TextUtils.isEmpty(tableName)) {
                Table tableAnnotation = entityType.getAnnotation(Table.class);
                if (tableAnnotation == null || TextUtils.isEmpty(tableAnnotation.name())) {
                    // Without an annotated name, the fully qualified class name is lowercased with
                    // dots turned into underscores, so com.example.User becomes com_example_user.
                    tableName = entityType.getName().toLowerCase().replace('.', '_');
                } else {
                    tableName = tableAnnotation.name();
                }
                tableNameCache.put(entityType, tableName);
            }
        }
        return tableName;
    }

    /**
     * 获取实体模型类所对应表的版本号
     * @param entityType 实体模型类
     */
    public static int getTableVersion(final Class<?> entityType) {
        // Classes without a Table annotation are treated as version 1 here and as not temporary in
        // isTemporary.
        Table tableAnnotation = entityType.getAnnotation(Table.class);
        if (tableAnnotation == null) {
            return 1;
        }
        return tableAnnotation.version();
    }

    /**
     * 判断该表是否为临时表
     * @param entityType 实体模型类
     */
    public static boolean isTemporary(final Class<?> entityType) {
        Table tableAnnotation = entityType.getAnnotation(Table.class);
        if (tableAnnotation == null) {
            return false;
        }
        return tableAnnotation.temporary();
    }

    /**
     * Synchronized so two threads cannot build and cache a map for the same class at once. Throws
     * when findIdField finds no id field anywhere in the hierarchy.
     */
    public static synchronized ConcurrentHashMap<String, ColumnInfo> getColumnMap(final Class<?> entityType, final PluginInfo pluginInfo) {
        if (columnMapCache.containsKey(entityType.getCanonicalName())) {
            return columnMapCache.get(entityType.getCanonicalName());
        }

        ConcurrentHashMap<String, ColumnInfo> columnMap =
                new ConcurrentHashMap<String, ColumnInfo>();
        TableUtils.collectColumns(entityType, TableUtils.getIdFieldName(entityType), columnMap, pluginInfo);
        columnMapCache.put(entityType.getCanonicalName(), columnMap);

        return columnMap;
    }

    private static void collectColumns(final Class<?> entityType, String idFieldName,
                                       final ConcurrentHashMap<String, ColumnInfo> columnMap, final PluginInfo pluginInfo) {
        if (entityType == null || Object.class.equals(entityType)) {
            return;
        }

        try {
            Field[] fields = entityType.getDeclaredFields();
            ColumnInfo columnInfo;
            for (Field field : fields) {
                // A field becomes a column only if it is not Transient, is not static, carries
                // Column, has a type the converter registry supports, and is not the id field.
                if (ColumnUtils.isTransient(field)) continue;
                if (Modifier.isStatic(field.getModifiers())) continue;
                if (!ColumnUtils.isColumn(field)) continue;
                if (!ConverterRegistry.isSupportedType(field.getType())) continue;
                if (field.getName().equals(idFieldName)) continue;

                // Every column gets its own accessor from pluginInfo.
                columnInfo = new ColumnInfo(entityType, field, pluginInfo.newAccessor());
                // Subclass fields are scanned before superclass fields, so on a duplicate column
                // name the subclass field is kept.
                if (!columnMap.containsKey(columnInfo.getColumnName())) {
                    columnMap.put(columnInfo.getColumnName(), columnInfo);
                }
            }

            Class<?> superClass = entityType.getSuperclass();
            collectColumns(superClass, idFieldName, columnMap, pluginInfo);
        } catch (Throwable ex) {
            // Any failure is logged and thrown on, so getColumnMap caches no partial map.
            Log.e(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Within each class, a PrimaryKey-annotated field takes priority over one named id or _id. If
     * neither is declared, the search moves to the superclass and throws once it reaches Object.
     */
    public static synchronized IdInfo findIdField(final Class<?> entityType) {
        if (Object.class.equals(entityType)) {
            throw new RuntimeException("field 'id' not found");
        }

        if (idFieldCache.containsKey(entityType.getCanonicalName())) {
            return idFieldCache.get(entityType.getCanonicalName());
        }

        Field idField = null;
        Field[] fields = entityType.getDeclaredFields();
        if (fields != null) {
            for (Field field : fields) {
                if (field.getAnnotation(PrimaryKey.class) != null) {
                    idField = field;
                    break;
                }
            }

            if (idField == null) {
                for (Field field : fields) {
                    if ("id".equals(field.getName()) || "_id".equals(field.getName())) {
                        idField = field;
                        break;
                    }
                }
            }
        }

        if (idField == null) {
            return findIdField(entityType.getSuperclass());
        } else {
            IdInfo id = new IdInfo(entityType, idField);
            // The result is cached under the class that declares the field. A lookup on a subclass
            // therefore rescans the subclass's fields before reaching that entry.
            idFieldCache.put(entityType.getCanonicalName(), id);
            return id;
        }
    }

    private static String getIdFieldName(final Class<?> entityType) {
        IdInfo id = findIdField(entityType);
        return id == null ? null : id.getField().getName();
    }

    private static String getIdColumnName(final Class<?> entityType) {
        IdInfo id = findIdField(entityType);
        return id == null ? null : id.getColumnName();
    }

}
