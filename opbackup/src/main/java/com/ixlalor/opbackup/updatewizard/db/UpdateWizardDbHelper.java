/*
 * Defines and creates the SQLite file that holds a single table, updatewizard_data. Each row has
 * an auto-increment _id, a required ota_version, free-form data text, a res_download flag that
 * defaults to 0, and update and create times stored as text. SQLiteOpenHelper calls onCreate the
 * first time the file is opened without a schema. getInstance hands out one shared helper, but the
 * provider builds its own helper with the one-argument constructor.
 */
package com.ixlalor.opbackup.updatewizard.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class UpdateWizardDbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "updatewizard.db";
    public static final String TABLE_NAME = "updatewizard_data";
    public static final String COLUMN_OTA_VERSION = "ota_version";
    public static final String COLUMN_DATA = "data";
    public static final String COLUMN_RES_DOWNLOAD = "res_download";
    public static final String COLUMN_CREATE_TIME = "create_time";
    public static final String COLUMN_UPDATE_TIME = "update_time";

    private static UpdateWizardDbHelper instance;
    private Context context;
    private static final int DB_VERSION = 1;
    private static final String TAG = "DatabaseHelper";

    /**
     * ota_version has no UNIQUE constraint, so one version can have several rows; readers in
     * UpdateWizardDataManager look only at the first one the cursor returns. "if not exists" makes
     * running the statement again harmless.
     */
    public static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME + " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_OTA_VERSION + " TEXT NOT NULL," + COLUMN_DATA + " TEXT," + COLUMN_RES_DOWNLOAD + " INTEGER DEFAULT 0," + COLUMN_UPDATE_TIME + " TEXT," + COLUMN_CREATE_TIME + " TEXT" + ");";

    /**
     * The first call with a non-null context creates the helper, and later context arguments are
     * ignored. If the first calls pass null, they get null back.
     */
    public static synchronized UpdateWizardDbHelper getInstance(Context context) {
        UpdateWizardDbHelper updateWizardDbHelper;
        synchronized (UpdateWizardDbHelper.class) {
            if (instance == null && context != null) {
                instance = new UpdateWizardDbHelper(context);
            }
            updateWizardDbHelper = instance;
        }
        return updateWizardDbHelper;
    }

    public UpdateWizardDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Fixes the file name to DB_NAME and the schema version to DB_VERSION, which is what the
     * provider relies on.
     */
    public UpdateWizardDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "create table:" + TABLE_NAME);
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs the old and new version numbers.
        Log.d(TAG, "------onUpgrade---------oldVersion:" + oldVersion + "-------newVersion=" + newVersion);
    }
}
