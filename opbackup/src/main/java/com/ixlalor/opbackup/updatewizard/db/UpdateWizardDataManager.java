/*
 * Keeps one JSON record per OTA version by going through UpdateWizardProvider's content URIs, not
 * the database directly. findUri finds the row for a version and turns its _id into a row URI.
 * saveData and setResourceDownloaded use findUri to choose between updating and inserting. The
 * readers take the data column of the first matching row, parse it with Gson into a DataEntity,
 * and return fields of its update guide meta. Every lookup runs a new query, so nothing is cached
 * between calls.
 */
package com.ixlalor.opbackup.updatewizard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.updatewizard.entity.DataEntity;
import com.ixlalor.opbackup.updatewizard.entity.UpdateGuideMeta;
import com.ixlalor.opbackup.utils.FileDownloader;

public class UpdateWizardDataManager {

    private static final String TAG = "UpdateWizardDataManager";

    /**
     * Filled in when INSTANCE is built during class loading, so the context OTApplication returns
     * at that moment is kept for the whole process.
     */
    private Context context = OTApplication.getContext();

    private static final UpdateWizardDataManager INSTANCE = new UpdateWizardDataManager();

    public static UpdateWizardDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the row URI, or null when an existing row could not be updated. On update only data
     * and update_time change, so create_time and res_download keep their values. A new row gets
     * res_download 0 and the same millisecond string for both timestamps. The provider's insert
     * returns null when its caller check fails, so null can come from that branch too.
     */
    public Uri saveData(String otaVersion, String data) {
        Uri newUri = null;
        Uri uri = UpdateWizardProvider.DATA_URI;
        String time = String.valueOf(System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put(UpdateWizardDbHelper.COLUMN_DATA, data);
        values.put(UpdateWizardDbHelper.COLUMN_UPDATE_TIME, time);
        newUri = findUri(otaVersion);
        if (newUri != null) {
            int ret = this.context.getContentResolver().update(newUri, values, null, null);
            if (ret <= 0) {
                Logger.error(TAG, "update otaupdate_wizard json data error. newUri = " + newUri);
                return null;
            }
        } else {
            values.put(UpdateWizardDbHelper.COLUMN_OTA_VERSION, otaVersion);
            values.put(UpdateWizardDbHelper.COLUMN_RES_DOWNLOAD, 0);
            values.put(UpdateWizardDbHelper.COLUMN_CREATE_TIME, time);
            newUri = this.context.getContentResolver().insert(uri, values);
        }
        return newUri ;
    }

    /**
     * The row must already exist, for example from saveData, because this method never inserts
     * one; a missing row or zero updated rows gives false.
     */
    public boolean setResourceDownloaded(String otaVersion, boolean isDownloaded) {
        Uri newUri = null;
        newUri = findUri(otaVersion);
        if (newUri == null) {
            Logger.error(TAG, "updateResourceDownloadState error. newUri = " + newUri);
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(UpdateWizardDbHelper.COLUMN_RES_DOWNLOAD, isDownloaded ? 1 : 0);
        int ret = this.context.getContentResolver().update(newUri, values, null, null);
        if (ret > 0) {
            return true;
        }
        Logger.error(TAG, "updateResourceDownloadState error. newUri = " + newUri);
        return false;
    }

    /**
     * 判断该版本的更新引导图片资源是否已被下载
     */
    public boolean isResourceDownloaded(String otaVersion) {
        Uri uri = UpdateWizardProvider.DATA_URI;
        // The version is passed as a bound argument, so quotes in it can't change the selection.
        String[] whereArgs = new String[]{otaVersion};
        String selection = "ota_version= ?";
        String[] projection = {UpdateWizardDbHelper.COLUMN_RES_DOWNLOAD};
        boolean isDownloaded = false;
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(uri, projection, selection, whereArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // only the first matching row is looked at
                    if (cursor.moveToNext()) {
                        int result = cursor.getInt(cursor.getColumnIndex(UpdateWizardDbHelper.COLUMN_RES_DOWNLOAD));
                        // Only a stored 1 counts as downloaded; no row, a null cursor or any
                        // exception all leave the result false.
                        isDownloaded = result == 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isDownloaded;
    }

    public boolean hasEntry(String otaVersion) {
        return findUri(otaVersion) != null;
    }

    public Uri findUri(String otaVersion) {
        Uri uri = UpdateWizardProvider.DATA_URI;
        String[] whereArgs = new String[]{otaVersion};
        String selection = "ota_version= ?";
        Uri newUri = null;
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(uri, null, selection, whereArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        newUri = Uri.withAppendedPath(uri, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return newUri;
    }

    public DataEntity getDataEntity(String otaVersion) {
        // A null version returns null before any query is made.
        if (otaVersion == null) {
            return null;
        }
        Uri uri = UpdateWizardProvider.DATA_URI;
        String[] whereArgs = new String[]{otaVersion};
        String selection = "ota_version= ?";
        DataEntity entity = null;
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(uri, null, selection, whereArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String data = cursor.getString(cursor.getColumnIndex(UpdateWizardDbHelper.COLUMN_DATA));
                        // A null data column parses to null, and malformed JSON throws, which the
                        // catch below turns into a null result.
                        entity = new Gson().fromJson(data, DataEntity.class);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return entity;
    }

    /**
     * Null when there is no row, no parsable data or no guide meta; each call queries and parses
     * again.
     */
    public String getSourceMd5(String otaVersion) {
        DataEntity entity = getDataEntity(otaVersion);
        if (entity != null) {
            UpdateGuideMeta meta = entity.getOtaUpdateGuideMeta();
            if (meta != null) {
                String sourceMd5 = meta.getSourceMd5();
                return sourceMd5;
            }
        }
        return null;
    }

    /**
     * Zero stands for no path, an empty path, or any exception from FileDownloader, so a real size
     * of zero can't be told apart from a failure.
     */
    public long getSourceSize(String otaVersion) {
        String url = getSourcePath(otaVersion);
        if (url == null || "".equals(url)) {
            return 0L;
        }
        try {
            return FileDownloader.getRemoteFileSize(url);
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * Follows the same null rules as getSourceMd5, and getSourceSize uses the result as the URL to
     * measure.
     */
    public String getSourcePath(String otaVersion) {
        DataEntity entity = getDataEntity(otaVersion);
        if (entity != null) {
            UpdateGuideMeta meta = entity.getOtaUpdateGuideMeta();
            if (meta != null) {
                String sourcePath = meta.getSourcePath();
                return sourcePath;
            }
        }
        return null;
    }
}
