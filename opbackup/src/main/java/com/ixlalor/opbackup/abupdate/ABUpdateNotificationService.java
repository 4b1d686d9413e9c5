/*
 * Shows install progress, completion and failure as notifications, fed by the manager's listener
 * callbacks. Completion offers a reboot action. Failure offers a retry action only for a non-local
 * update that can still retry. When retries of a non-local update are used up, the service deletes
 * the downloaded .zip packages from the .Ota folder. Undefined states are only logged.
 */
package com.ixlalor.opbackup.abupdate;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;

import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.download.NotificationHelper;
import com.ixlalor.opbackup.utils.FileManager;

import java.io.File;

/**
 * Sticky service that turns manager callbacks into notifications. It registers in onCreate and
 * unregisters in onDestroy.
 */
public class ABUpdateNotificationService extends Service implements ABUpdateManager.UpdateStateListener {

    private static final String TAG = "UpdateService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        ABUpdateManager.getInstance(this).addUpdateStateListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and re-registers the listener.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        ABUpdateManager.getInstance(this).removeUpdateStateListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Log.d(TAG, "onConfigurationChanged");
    }

    @Override
    public void onProgressUpdated(int progress) {
        Log.d(TAG, "onProgressUpdated:" + progress);
        // The maximum is fixed at 100, so the manager's 0 to 100 progress maps straight onto the
        // bar.
        NotificationHelper.showInstallProgressNotification(this, getString(R.string.str_abupdate_installing), null,
                100, progress);
    }

    @Override
    public void onUpdateSuccess() {
        Log.d(TAG, "onConfigurationChanged");
        NotificationHelper.showInstallActionNotification(this, R.string.str_abupdate_install_completed, ABUpdateNotificationReceiver.ACTION_REBOOT_NOW, R.string.str_abupdate_reboot);

    }

    @Override
    public void onEndWithError(int errorCode) {
        Log.d(TAG, "onEndWithError:" + errorCode);
        notifyInstallFailed();
    }

    @Override
    public void onUndefinedState(int errorCode, int progress) {
        Log.d(TAG, "onUndefinedState:" + errorCode + ", progress:" + progress);
    }

    /**
     * Local failures get no action. Otherwise a retryable failure carries RETRY_AGAIN, while a
     * final one deletes the packages and passes a null action.
     */
    private void notifyInstallFailed() {
        ABUpdateManager manager = ABUpdateManager.getInstance(this);
        String pendingActionString = null;
        if (!manager.isLocalUpdate()) {
            if (manager.canRetry()) {
                pendingActionString = ABUpdateNotificationReceiver.ACTION_RETRY_AGAIN;
            } else {
                Log.d(TAG, "install failed, delete package");
                // The hidden .Ota directory at the root of external storage.
                String folderPath = FileManager.getExternalStoragePath() + File.separator + ".Ota";
                deleteOtaPackages(folderPath);
            }
        }

        Log.d(TAG, "pendingAction:" + pendingActionString);

        NotificationHelper.showInstallActionNotification(this, R.string.str_abupdate_install_failed, pendingActionString,R.string.str_abupdate_try_again);
    }

    /**
     * Removes only files ending in .zip directly inside the folder and ignores each delete result;
     * a missing folder or a null listing does nothing.
     */
    private void deleteOtaPackages(String folderPath) {
        File pkFolder = new File(folderPath);
        if(!pkFolder.exists()) return;
        String[] packageNames = pkFolder.list();
        if (packageNames != null) {
            for (int i = 0; i < packageNames.length; i++) {
                String packageName = packageNames[i];
                if (packageName.endsWith(".zip")) {
                    File packageFile = new File(folderPath + File.separator + packageName);
                    packageFile.delete();
                }
            }
        }
    }
}
