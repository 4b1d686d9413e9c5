/*
 * Exposes hidden StorageManager and StorageVolume members through reflection so callers can list
 * volumes and read their state and paths. Each method catches all exceptions and returns a
 * fallback instead of throwing: the built-in flag value, an empty array, "unknown", an empty
 * string or null. The results chain together: volumes from either list method can go to the path
 * methods, and a path string can go to getVolumeState.
 */
package com.ixlalor.opbackup.compat;

import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public final class StorageVolumeUtils {

    /**
     * Fallback for getFlagForWrite, used both as the lookup default and after an exception.
     */
    public static final int FLAG_FOR_WRITE_VALUE = 256; // 0x100

    private static final String TAG = "StorageManagerProxy";
    
    public static int getFlagForWrite() {
        
        try {
			Class<?> clazz = Class.forName("android.os.storage.StorageManager");
			int flagForWrite = ResourceUtil.getStaticFieldValue(clazz, "FLAG_FOR_WRITE", FLAG_FOR_WRITE_VALUE);
            Log.d(TAG, "FLAG_FOR_WRITE:" + flagForWrite);
			return flagForWrite;
		} catch (Exception e) {
			Log.e(TAG, "getFlagForWrite() failed:" + e.getMessage());
		} 
		return FLAG_FOR_WRITE_VALUE;
    }
    
    /**
     * This is an instance call on the given manager. On failure it returns an empty array rather
     * than null, so callers can iterate without a check, though a null coming from the platform
     * itself passes through.
     */
    public static StorageVolume[] getVolumeList(StorageManager manager) {

        try {
			Class<?> clazz = Class.forName("android.os.storage.StorageManager");
			Method method = clazz.getMethod("getVolumeList");
			StorageVolume[] storageVolumes =
					(StorageVolume[])method.invoke(manager);
            Log.d(TAG, "getVolumeList1:" + storageVolumes);
			return storageVolumes;
		} catch (Exception e) {
			Log.e(TAG, "getVolumeList() failed:" + e.getMessage());
		} 
		return new StorageVolume[0];
    }
    
    /**
     * Calls the static two-argument getVolumeList overload, hence the null receiver; flag can be
     * the value from getFlagForWrite.
     */
    public static StorageVolume[] getVolumeListForUser(int userId, int flag) {
        
        try {
			Class<?> clazz = Class.forName("android.os.storage.StorageManager");
			Method method = clazz.getMethod(
					"getVolumeList", new Class[]{int.class, int.class});
			StorageVolume[] storageVolumes =
					(StorageVolume[])method.invoke(null, new Object[]{userId, flag});
            Log.d(TAG, "getVolumeList2:" + storageVolumes);
			return storageVolumes;
		} catch (Exception e) {
			Log.e(TAG, "getVolumeList failed:" + e.getMessage());
		} 
		return new StorageVolume[0];
    }
    
    /**
     * The path is passed straight through, and the caller gets the string "unknown" if the call
     * fails.
     */
    public static String getVolumeState(StorageManager manager, String path) {

        try {
			Class<?> clazz = Class.forName("android.os.storage.StorageManager");
			Method method = clazz.getMethod("getVolumeState", new Class[]{String.class});
			String state =
					(String)method.invoke(manager, path);
            Log.d(TAG, "getVolumeState:" + state);
			return state;
		} catch (Exception e) {
			Log.e(TAG, "getVolumeState failed:" + e.getMessage());
		} 
		return "unknown";
    }
    
    public static String getVolumePath(StorageVolume volume) {

        try {
			Class<?> clazz = Class.forName("android.os.storage.StorageVolume");
			Method method = clazz.getMethod("getPath");
			String path =
					(String)method.invoke(volume);
            Log.d(TAG, "getPath:" + path);
			return path;
		} catch (Exception e) {
			Log.e(TAG, "getPath failed:" + e.getMessage());
		} 
		return "";
    }
    
    /**
     * Unlike getVolumePath, this returns null on failure, so callers must check the result before
     * using the File.
     */
    public static File getVolumePathFile(StorageVolume volume) {

        try {
			Class<?> clazz = Class.forName("android.os.storage.StorageVolume");
			Method method = clazz.getMethod("getPathFile");
			File file =
					(File)method.invoke(volume);
            Log.d(TAG, "getPathFile:" + file);
			return file;
		} catch (Exception e) {
			Log.e(TAG, "getPathFile failed:" + e.getMessage());
		} 
		return null;
    }
}
