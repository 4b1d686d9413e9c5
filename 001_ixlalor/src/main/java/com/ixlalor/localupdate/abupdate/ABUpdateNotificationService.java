package com.ixlalor.localupdate.abupdate;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.ixlalor.localupdate.utils.LogUtils;
import com.ixlalor.localupdate.utils.NotificationHelper;
import com.ixlalor.localupdate.utils.OtaUtils;
import com.ixlalor.opbackup.R;

/**
 * Long-lived listener on ABUpdateManager that turns progress, success and failure into
 * notifications.
 */
public class ABUpdateNotificationService extends Service implements ABUpdateManager.UpdateStateListener {
    private static final String TAG = "UpdateService";

    private void notifyUpdateFailed() {
        // pendingAction is always null, so the failure notification carries no action.
        String pendingAction = null;
        LogUtils.b(TAG, "notifyUpdateFailed -> pendingAction = " + pendingAction);
        NotificationHelper.a(this, R.string.str_abupdate_install_failed, pendingAction, R.string.str_abupdate_try_again);
    }

    @Override
    public void onUpdateSuccess() {
        LogUtils.c(TAG, "onUpdateSuccessAndNeedReboot");
        // Every notification in this service is skipped when OtaUtils.b() is true.
        if (!OtaUtils.b()) {
            // This action string must match the one ABUpdateNotificationReceiver checks.
            NotificationHelper.a(this, R.string.str_abupdate_install_completed,
                    "com.ixlalor.opbackup.action.REBOOT_NOW", R.string.str_abupdate_reboot);
        }
    }

    @Override
    public void onProgressUpdated(int progress) {
        LogUtils.b(TAG, "onProgressUpdated -> progress = " + progress);
        if (!OtaUtils.b()) {
            // 100 is the maximum and progress the current value, a percent from ABUpdateManager.
            NotificationHelper.a(this, getString(R.string.str_abupdate_installing),
                    null, 100, progress);
        }
    }

    @Override
    public void onUndefinedState(int status, int progress) {
        LogUtils.b(TAG, "onUndefinedState - > state = " + status + ", progress = " + progress);
    }

    @Override
    public void onEndWithError(int errorCode) {
        LogUtils.e(TAG, "onEndWithError -> errorCode = " + errorCode);
        if (!OtaUtils.b()) {
            notifyUpdateFailed();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.b(TAG, "onConfigurationChanged");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.b(TAG, "onCreate");
        // Registered here and removed in onDestroy, so the manager never calls a destroyed
        // service.
        ABUpdateManager.getInstance(this).registerUpdateStateListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.b(TAG, "onDestroy");
        ABUpdateManager.getInstance(this).unregisterUpdateStateListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.b(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, so listening
        // resumes.
        return START_STICKY;
    }
}
