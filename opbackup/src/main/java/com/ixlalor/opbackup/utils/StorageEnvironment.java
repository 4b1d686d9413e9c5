/*
 * Finds the paths and states of internal and removable storage volumes. Each getter first calls
 * refreshVolumes, which asks StorageManager for the volume list. refreshVolumes stores the
 * removable path as external and the non-removable path as internal in static fields, together
 * with the StorageManager the state getters use. Path getters fall back to the default external
 * storage directory, and state getters return null when no such volume was found.
 */
package com.ixlalor.opbackup.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.ixlalor.opbackup.compat.StorageServiceProvider;
import com.ixlalor.opbackup.compat.StorageVolumeUtils;

import java.io.File;

public class StorageEnvironment extends Environment {
    
    private static final String TAG = "OpEnvironment";
    /**
     * Read once, when the class loads.
     */
    private static File defaultStorageDir = Environment.getExternalStorageDirectory();
    private static String internalStoragePath;
    private static String externalStoragePath;
    private static StorageManager storageManager;
    
    private static void refreshVolumes(Context context) {
        // Returning early keeps whatever paths and manager an earlier call stored.
        if (context == null) return;
        storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            return;
        }
        StorageVolume[] storages = StorageVolumeUtils.getVolumeList(storageManager);
        if (storages == null) {
            return;
        }

        // A removable volume no longer listed, such as an ejected card, is forgotten.
        externalStoragePath = null;
        for (int i = 0; i < storages.length; i++) {
            // With several volumes of one kind, the later one in the list wins.
            if (storages[i].isRemovable()) {
                externalStoragePath = StorageVolumeUtils.getVolumePath(storages[i]);
            } else {
                // Unlike the external path, this is not cleared first, so a path found earlier
                // stays if the list no longer has a non-removable volume.
                internalStoragePath = StorageVolumeUtils.getVolumePath(storages[i]);
            }
        }
    }
    
    public static File getInternalStorageDir(Context context) {
        refreshVolumes(context);
        if (internalStoragePath == null) {
            return defaultStorageDir;
        } else {
            return new File(internalStoragePath);
        }
    }
    
    public static File getExternalStorageDir(Context context) {
        refreshVolumes(context);
        if (externalStoragePath == null) {
            return defaultStorageDir;
        } else {
            return new File(externalStoragePath);
        }
    }
    
    /**
     * Returns the volume's state, such as MEDIA_MOUNTED.
     * FileManager.isStorageMounted relies on this.
     */
    public static String getInternalVolumeState(Context context) {
        refreshVolumes(context);
        if (internalStoragePath == null) {
            return null;
        } else {
            return StorageVolumeUtils.getVolumeState(storageManager, internalStoragePath);
        }
    }
    
    public static String getExternalVolumeState(Context context) {
        refreshVolumes(context);
        if (externalStoragePath == null) {
            return null;
        } else {
            return StorageVolumeUtils.getVolumeState(storageManager, externalStoragePath);
        }
    }
    
    /**Associated with API of getStorageVolumeFiles*/
    public static File[] getAllVolumePaths() {
        // Queries volumes for the current user with the write flag directly, without refreshing or
        // using the cached paths. The returned array has one File per volume, in list order.
        StorageVolume[] volumes = StorageVolumeUtils.getVolumeListForUser(StorageServiceProvider.getMyUserId(),
                StorageVolumeUtils.getFlagForWrite());
        File[] files = new File[volumes.length];

        for (int i = 0; i < volumes.length; i++) {
            files[i] =  StorageVolumeUtils.getVolumePathFile(volumes[i]);
        }

        return files;
    }
}
