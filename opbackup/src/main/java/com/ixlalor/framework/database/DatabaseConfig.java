/*
 * Maps one entity class onto one SQLite table. The constructor reads the key field and the stored
 * fields once. createTable builds the table from them, and findAll, save and the delete methods
 * run SQL on the manager's shared connection. The same columns list, in the same order, drives
 * table creation, row reads and the placeholders of save.
 */
package com.ixlalor.framework.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixlalor.framework.database.query.Condition;
import com.ixlalor.framework.db.converter.ConverterRegistry;
import com.ixlalor.framework.db.table.ColumnInfo;
import com.ixlalor.framework.db.table.IdInfo;
import com.ixlalor.framework.db.util.TableUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * One table of a {@link DatabaseManager} database holding the entities of one class: a row per
 * key, with the key column and the class's Column fields.
 */
public class DatabaseConfig<T> {

    private final DatabaseManager manager;
    private final Class<T> entityType;
    private final String tableName;
    private final IdInfo id;
    private final PluginInfo.Accessor idAccessor;
    /**
     * Fixed at construction; its order sets the column order of both the CREATE TABLE and the
     * INSERT.
     */
    private final List<ColumnInfo> columns;

    DatabaseConfig(DatabaseManager manager, Class<T> entityType, String tableName, PluginInfo pluginInfo) {
        this.manager = manager;
        this.entityType = entityType;
        this.tableName = tableName;
        this.id = TableUtils.findIdField(entityType);
        this.idAccessor = pluginInfo.newAccessor();
        this.columns = new ArrayList<>(TableUtils.getColumnMap(entityType, pluginInfo).values());
    }

    void createTable() {
        // With a long key field id and a String column name that has no definition, this builds
        // CREATE TABLE IF NOT EXISTS t (id INTEGER PRIMARY KEY, name TEXT); a table that already
        // exists is left as it is.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (").append(id.getColumnName()).append(' ')
                .append(ConverterRegistry.getColumnType(id.getField().getType()))
                .append(" PRIMARY KEY");
        for (ColumnInfo column : columns) {
            sql.append(", ").append(column.getColumnName()).append(' ')
                    .append(column.getColumnDefinition());
        }
        manager.getWritableDatabase().execSQL(sql.append(')').toString());
    }

    public List<T> findAll() {
        List<T> result = new ArrayList<>();
        try (Cursor cursor = manager.getReadableDatabase().rawQuery("SELECT * FROM " + tableName, null)) {
            // Entities need a no-argument constructor; setAccessible lets it be private, and a
            // missing one is rethrown below as IllegalStateException after the cursor is closed.
            Constructor<T> constructor = entityType.getDeclaredConstructor();
            constructor.setAccessible(true);
            int idIndex = cursor.getColumnIndexOrThrow(id.getColumnName());
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                idAccessor.set(entity, id.getField(), cursor, idIndex);
                for (ColumnInfo column : columns) {
                    // A column the stored table lacks, such as one added to the class after the
                    // table was made, gives -1 and is skipped, so the field keeps its constructor
                    // value.
                    int index = cursor.getColumnIndex(column.getColumnName());
                    if (index >= 0) {
                        column.setValue(entity, cursor, index);
                    }
                }
                result.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + entityType.getName(), e);
        }
        return result;
    }

    /** Inserts the entity, or replaces the stored row with the same key. */
    public void save(T entity) {
        StringBuilder names = new StringBuilder(id.getColumnName());
        StringBuilder marks = new StringBuilder("?");
        // Slot 0 holds the key and slot i + 1 the i-th column, matching the order of names and
        // marks; with two columns the SQL is INSERT OR REPLACE INTO t (id, a, b) VALUES (?, ?, ?).
        Object[] args = new Object[columns.size() + 1];
        args[0] = idAccessor.get(entity, id.getField());
        for (int i = 0; i < columns.size(); i++) {
            names.append(", ").append(columns.get(i).getColumnName());
            marks.append(", ?");
            args[i + 1] = columns.get(i).getValue(entity);
        }
        manager.getWritableDatabase().execSQL("INSERT OR REPLACE INTO " + tableName + " (" + names
                + ") VALUES (" + marks + ")", args);
    }

    public void delete(Condition condition) {
        // Only the condition's value is bound; its column and operator go into the SQL text.
        manager.getWritableDatabase().execSQL("DELETE FROM " + tableName + " WHERE "
                + condition.getClause(), condition.getArgs());
    }

    public void deleteAll() {
        // Removes every row but keeps the table.
        manager.getWritableDatabase().execSQL("DELETE FROM " + tableName);
    }
}
