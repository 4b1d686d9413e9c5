/*
 * Turns ABUpdateManager events into notifications. The service registers itself as a listener in
 * onCreate and unregisters in onDestroy, so events are shown only while it runs. OTApplication
 * starts it at process start, and START_STICKY asks the system to recreate it after the process is
 * killed, which registers it again. Undefined states are only logged.
 */
package com.ixlalor.localupdate.abupdate;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.download.NotificationHelper;
import com.ixlalor.opbackup.utils.FeatureSupport;

public class ABUpdateNotificationService extends Service implements ABUpdateManager.UpdateStateListener {
    private static final String TAG = "UpdateService";

    private void notifyUpdateFailed() {
        String pendingAction = null;
        Logger.debug(TAG, "notifyUpdateFailed -> pendingAction = " + pendingAction);
        NotificationHelper.showInstallActionNotification(this, R.string.str_abupdate_install_failed, pendingAction, R.string.str_abupdate_try_again);
    }

    @Override
    public void onUpdateSuccess() {
        Logger.info(TAG, "onUpdateSuccessAndNeedReboot");
        // Every notification in this service is skipped on a device with the GOTA feature.
        if (!FeatureSupport.isFeatureGotaSupported()) {
            NotificationHelper.showInstallActionNotification(this, R.string.str_abupdate_install_completed,
                    "com.ixlalor.opbackup.action.REBOOT_NOW", R.string.str_abupdate_reboot);
        }
    }

    @Override
    public void onProgressUpdated(int progress) {
        Logger.debug(TAG, "onProgressUpdated -> progress = " + progress);
        if (!FeatureSupport.isFeatureGotaSupported()) {
            // The maximum of 100 matches the 0 to 100 range the manager reports, where 99 is held
            // during verifying and finalizing.
            NotificationHelper.showInstallProgressNotification(this, getString(R.string.str_abupdate_installing),
                    null, 100, progress);
        }
    }

    @Override
    public void onUndefinedState(int status, int progress) {
        Logger.debug(TAG, "onUndefinedState - > state = " + status + ", progress = " + progress);
    }

    @Override
    public void onEndWithError(int errorCode) {
        Logger.error(TAG, "onEndWithError -> errorCode = " + errorCode);
        if (!FeatureSupport.isFeatureGotaSupported()) {
            notifyUpdateFailed();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service works only as a started service.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug(TAG, "onConfigurationChanged");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate");
        // If OTApplication already built the manager, getInstance just returns it. Otherwise this
        // service's context becomes the manager's stored context.
        ABUpdateManager.getInstance(this).registerUpdateStateListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        ABUpdateManager.getInstance(this).unregisterUpdateStateListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand");
        return START_STICKY;
    }
}
