/*
 * Serves the updatewizard_data table through two URI forms: the whole table, and one row picked by
 * its numeric _id. query, insert, update and delete each first pass the calling package and pid to
 * CommonUtils.isSystemAppOrSelf; a rejected caller gets null or 0 and nothing is touched. For a
 * row URI, "_id=<n>" is ANDed onto the caller's selection. Writes call notifyChange so observers
 * of the URI hear about them. On Android N and later, onCreate moves the database file into
 * device-protected storage and opens it there.
 */
package com.ixlalor.opbackup.updatewizard.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.utils.CommonUtils;

public class UpdateWizardProvider extends ContentProvider {

    public static final String AUTHORITY = "com.ixlalor.opbackup.updatewizard";
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.ixlalor.opbackup.updatewizard");
    public static Uri DATA_URI = null;
    public static final int CODE_DATA = 100;
    public static final int CODE_DATA_ID = 101;
    private static final int NO_MATCH = -1;
    private static final String TAG = "UpdateWizardProvider";
    private static final UriMatcher uriMatcher = new UriMatcher(NO_MATCH);

    static {
        // "#" matches only numeric segments, so updatewizard_data/12 maps to CODE_DATA_ID, while
        // updatewizard_data/abc gets NO_MATCH and is rejected with IllegalArgumentException.
        DATA_URI = Uri.withAppendedPath(AUTHORITY_URI, "updatewizard_data");
        uriMatcher.addURI(AUTHORITY, "updatewizard_data", CODE_DATA);
        uriMatcher.addURI(AUTHORITY, "updatewizard_data/#", CODE_DATA_ID);
    }

    private ContentResolver contentResolver = null;
    private UpdateWizardDbHelper dbHelper = null;
    private PackageManager packageManager;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String callPackage = getCallingPackage();
        if (!CommonUtils.isSystemAppOrSelf(this.packageManager, callPackage, Binder.getCallingPid())) {
            Logger.error(TAG, "This uri can only be called by system app.callPackage:" + callPackage);
            return 0;
        }
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String tableName = null;
        String tempSelection = selection;
        if (tableName == null) {
            switch (uriMatcher.match(uri)) {
                case CODE_DATA:
                    tableName = UpdateWizardDbHelper.TABLE_NAME;
                    break;
                case CODE_DATA_ID:
                    tableName = UpdateWizardDbHelper.TABLE_NAME;
                    // For example, .../updatewizard_data/5 with selection "ota_version= ?" becomes
                    // "ota_version= ? AND _id=5", and selectionArgs still bind only the caller's
                    // placeholder.
                    tempSelection = appendSelection(tempSelection, "_id=" + uri.getLastPathSegment());
                    break;
                default:
                    throw new IllegalArgumentException("Error Uri: " + uri);
            }
        }
        if (tableName == null) {
            return -1;
        }
        int ret;
        try {
            ret = db.delete(tableName, tempSelection, selectionArgs);
        } catch (SQLException e) {
            Logger.warn(TAG, "delete entry error!" + e.toString());
            throw new IllegalArgumentException("Error delete Uri: " + uri + ",selection=" + tempSelection + ",selectionArgs=" + selectionArgs);
        }
        // Notifies observers even when no row was deleted.
        this.contentResolver.notifyChange(uri, null);
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String callPackage = getCallingPackage();
        // The caller check comes before opening the database, so rejected calls never open it.
        if (CommonUtils.isSystemAppOrSelf(this.packageManager, callPackage, Binder.getCallingPid())) {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            String tableName = getTableName(uri);
            if (tableName == null) {
                throw new IllegalArgumentException("Error Uri: " + uri);
            }
            long rowId = 0;
            try {
                // SQLiteDatabase.insert reports failure as -1, and that is turned into an
                // SQLiteException below.
                rowId = db.insert(tableName, null, values);
            } catch (Exception e) {
                Logger.warn(TAG, e.toString());
            }
            if (rowId < 0) {
                throw new SQLiteException("Unable to insert " + values + " for " + uri);
            }
            // Row id 3 on the table URI gives .../updatewizard_data/3, which matches CODE_DATA_ID
            // in later calls.
            Uri newUri = ContentUris.withAppendedId(uri, rowId);
            this.contentResolver.notifyChange(newUri, null);
            return newUri;
        }
        Logger.error(TAG, "This uri can only be called by system app.callPackage:" + callPackage);
        return null;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        Context dbContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Device-protected storage exists from API 24. Moving the file there keeps the rows
            // readable before the user first unlocks the device. If the move fails, it is logged
            // and the helper opens whatever file is in that storage.
            dbContext = context.createDeviceProtectedStorageContext();
            boolean migrate = dbContext.moveDatabaseFrom(context, UpdateWizardDbHelper.DB_NAME);
            if (!migrate) {
                Log.d(TAG, "Failed to moveDatabaseFrom database:" + UpdateWizardDbHelper.DB_NAME);
            }
        }
        this.dbHelper = new UpdateWizardDbHelper(dbContext);
        // The resolver and package manager come from the normal context; only the database lives
        // in device-protected storage.
        this.contentResolver = context.getContentResolver();
        this.packageManager = context.getPackageManager();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String callPackage = getCallingPackage();
        if (!CommonUtils.isSystemAppOrSelf(this.packageManager, callPackage, Binder.getCallingPid())) {
            Logger.error(TAG, "This uri can only be called by system app.callPackage:" + callPackage);
            return null;
        }
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String tableName = null;
        String tempSelection = selection;
        if (tableName == null) {
            switch (uriMatcher.match(uri)) {
                case CODE_DATA:
                    tableName = UpdateWizardDbHelper.TABLE_NAME;
                    break;
                case CODE_DATA_ID:
                    tableName = UpdateWizardDbHelper.TABLE_NAME;
                    tempSelection = appendSelection(tempSelection, "_id=" + uri.getLastPathSegment());
                    break;
                default:
                    throw new IllegalArgumentException("Error Uri: " + uri);
            }
        }

        try {
            return db.query(tableName, projection, tempSelection, selectionArgs, null, null, sortOrder);
        } catch (Exception e) {
            Logger.warn(TAG, e.toString());
            throw new IllegalArgumentException("Error query Uri: " + uri + ",selection=" + tempSelection + ",selectionArgs=" + selectionArgs);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns -1 when onCreate has not yet set up the helper; UpdateWizardDataManager treats
        // any result of 0 or less as failure.
        if (this.dbHelper == null) {
            Logger.log(TAG, "create DatabaseHelper is null pointer!");
            return -1;
        }
        String callPackage = getCallingPackage();
        if (CommonUtils.isSystemAppOrSelf(this.packageManager, callPackage, Binder.getCallingPid())) {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            if (db == null) {
                Logger.log(TAG, "create SQLiteDatabase is null pointer!");
                return -1;
            }
            String tableName = null;
            String tempSelection = selection;
            if (tableName == null) {
                switch (uriMatcher.match(uri)) {
                    case CODE_DATA:
                        tableName = UpdateWizardDbHelper.TABLE_NAME;
                        break;
                    case CODE_DATA_ID:
                        tableName = UpdateWizardDbHelper.TABLE_NAME;
                        tempSelection = appendSelection(tempSelection, "_id=" + uri.getLastPathSegment());
                        break;
                    default:
                        throw new IllegalArgumentException("Error Uri: " + uri);
                }
            }
            int ret;
            try {
                ret = db.update(tableName, values, tempSelection, selectionArgs);
            } catch (Exception e) {
                Logger.warn(TAG, e.toString());
                throw new IllegalArgumentException("Error update Uri: " + uri + ",values=" + values + ",selection=" + tempSelection + ",selectionArgs=" + selectionArgs);
            }
            this.contentResolver.notifyChange(uri, null);
            return ret;
        }
        Logger.error(TAG, "This uri can only be called by system app.callPackage:" + callPackage);
        return 0;
    }

    /**
     * Used only by insert, which accepts both URI forms; any other URI gives null.
     */
    private String getTableName(Uri uri) {
        String tableName = null;
        switch (uriMatcher.match(uri)) {
            case CODE_DATA:
            case CODE_DATA_ID:
                tableName = UpdateWizardDbHelper.TABLE_NAME;
                break;
        }
        return tableName;
    }

    /**
     * Joins two clauses with AND, treating null or empty as absent: (null, "_id=4") gives "_id=4",
     * and ("a=1", "_id=4") gives "a=1 AND _id=4".
     */
    private static String appendSelection(String selection1, String selection2) {
        if (TextUtils.isEmpty(selection1)) {
            return selection2;
        }
        if (TextUtils.isEmpty(selection2)) {
            return selection1;
        }
        return selection1 + " AND " + selection2;
    }
}
