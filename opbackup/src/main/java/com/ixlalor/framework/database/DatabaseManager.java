/*
 * Gives out one SQLiteOpenHelper per database file and builds entity tables on it. open caches
 * managers by absolute file path. getTable wraps a table in a DatabaseConfig that shares this
 * manager's PluginInfo and creates the table on demand. The open-helper callbacks leave all schema
 * work to getTable.
 */
package com.ixlalor.framework.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixlalor.framework.db.util.TableUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One SQLite database file whose tables hold entity classes. {@link #open} hands out one manager
 * per database file, so every table object of a file shares one connection.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseManager";

    /**
     * Keyed by the full path, so different names that resolve to the same file share a manager.
     */
    private static final Map<String, DatabaseManager> OPENED = new HashMap<>();

    private final PluginInfo pluginInfo = new PluginInfo();

    private DatabaseManager(Context context, int version, String name,
                            SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public static synchronized DatabaseManager open(Context context, int version, String name,
                                                    SQLiteDatabase.CursorFactory factory,
                                                    DatabaseErrorHandler errorHandler) {
        // Once a path is cached, later calls return that manager and ignore their version, factory
        // and error handler.
        String path = context.getDatabasePath(name).getPath();
        DatabaseManager manager = OPENED.get(path);
        if (manager == null) {
            manager = new DatabaseManager(context, version, name, factory, errorHandler);
            OPENED.put(path, manager);
        }
        return manager;
    }

    /** The table tableName holding entityType's entities, created if it does not exist yet. */
    public <T> DatabaseConfig<T> getTable(Class<T> entityType, String tableName) {
        // Each call builds a new DatabaseConfig and reruns CREATE TABLE IF NOT EXISTS, which does
        // nothing when the table exists.
        DatabaseConfig<T> table = new DatabaseConfig<>(this,
                entityType, TableUtils.resolveTableName(entityType, tableName), pluginInfo);
        table.createTable();
        return table;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created by getTable.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; no table is altered or dropped when the version rises.
        Log.d(TAG, "onUpgrade oldVersion:" + oldVersion + "  newVersion:" + newVersion);
    }
}
