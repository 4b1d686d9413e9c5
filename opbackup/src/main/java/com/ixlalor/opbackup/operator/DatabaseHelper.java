/*
 * Opens the SQLite database that stores SIM operator history and creates its single table on first
 * open. The table and column name constants are shared with OperatorDao, which builds its queries
 * and ContentValues from them.
 */
package com.ixlalor.opbackup.operator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "oneplus_opbackup.db";

    public static final String TABLE_OPERATOR = "opbackup_operator";
    public static final String COLUMN_OPERATOR_NAME = "operator_name";
    public static final String COLUMN_SUB_ID = "sub_id";
    public static final String COLUMN_MCC_MNC = "mcc_mnc";
    public static final String COLUMN_CREATE_TIME = "create_time";

    /**
     * Each row holds one card: an auto-increment _ID that orders rows by insertion, sub_id
     * defaulting to 1, an optional name, a required mcc_mnc, and create_time as text holding
     * milliseconds.
     */
    private static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_OPERATOR
        + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
        + "," + COLUMN_SUB_ID + " INTEGER DEFAULT 1"
        + "," + COLUMN_OPERATOR_NAME + " TEXT"
        + "," + COLUMN_MCC_MNC + " TEXT NOT NULL"
        + "," + COLUMN_CREATE_TIME + " TEXT "
        + " );";

    public DatabaseHelper(Context context) {
        // Uses the fixed name and version; a null factory gives the default cursor.
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DatabaseHelper(@Nullable Context context, @Nullable String name,
                          @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "create table:" + TABLE_OPERATOR);
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * Only logs; raising DATABASE_VERSION alone changes no schema, since nothing here alters or
     * recreates the table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade oldVersion:" + oldVersion + "  newVersion:" + newVersion);
    }
}
