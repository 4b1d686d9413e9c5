/*
 * Reacts to the system broadcast sent when the device owner changes the system update policy,
 * restarting the matching deadline timer in DeviceUpdateManager. A removed policy clears any
 * stored window or postpone timer. A postpone policy hides the checking notification and starts
 * the postpone timer. A windowed policy hides it only outside the install window, then starts the
 * window timer. Automatic and other types change nothing here, and the notification is left alone
 * while an A/B update or a download is in progress.
 */
package com.ixlalor.opbackup.enterprise;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixlalor.opbackup.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.download.NotificationHelper;
import com.ixlalor.opbackup.download.task.DownloadManager;
import com.ixlalor.opbackup.service.DownloadWizardService;
import com.ixlalor.opbackup.utils.SystemUtils;

public class UpdatePolicyChangedReceiver extends BroadcastReceiver {
    private static final String logTag = "UpdatePolicyChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action returns at once.
        if (!DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED.equals(intent.getAction())) {
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            Log.e(logTag, "onReceive dpm is null!");
            return;
        }
        SystemUpdatePolicy policy = dpm.getSystemUpdatePolicy();
        if (policy == null) {
            Log.e(logTag, "onReceive policy is null!");
            if (DeviceUpdateManager.hasWindowTimer(context)) {
                DeviceUpdateManager.resetWindowTimer(context);
            }

            if (DeviceUpdateManager.hasPostponeTimer(context)) {
                DeviceUpdateManager.resetPostponeTimer(context);
            }
            return;
        }
        final int policyType = policy.getPolicyType();
        Log.i(logTag, "onReceive Policy type:" + policy.getPolicyType());

        if (policyType == SystemUpdatePolicy.TYPE_POSTPONE) {
            // 清除更新提示
            if (canCancelNotification(context)) NotificationHelper.cancelCheckingNotification();
            // startPostponeTimer measures from now, so each policy change restarts the full
            // postpone delay even if a timer was already running.
            DeviceUpdateManager.startPostponeTimer(context);
        }
        if (policyType == SystemUpdatePolicy.TYPE_INSTALL_WINDOWED) {
            // isInMaintenanceWindow uses the same minute arithmetic as isUpdateAvailable, so the
            // notification is kept exactly when that check would pass the window test.
            if (canCancelNotification(context) && !DeviceUpdateManager.isInMaintenanceWindow(policy)) {
                // 不在有效时间内 才取消通知
                NotificationHelper.cancelCheckingNotification();
            }

            // Like the postpone case, this restarts the full window delay from now on every policy
            // change.
            DeviceUpdateManager.startWindowTimer(context);
        }
    }

    private static boolean canCancelNotification(Context context) {
        // 关于Notification状态的
        boolean abUpdating = false;
        boolean isDownloading = false;
        // The A/B engine is consulted only on devices that support A/B updates; otherwise
        // abUpdating stays false.
        if (SystemUtils.isAbUpdateSupported()) {
            abUpdating = !ABUpdateManager.getInstance(context).isIdle();
        }
        isDownloading = DownloadManager.getInstance().isDownloading() || DownloadWizardService.isWizardDownloading;

        Log.d(logTag, "canCancelNotification abUpdating:" + abUpdating
                + " isDownloading:" + isDownloading);

        // False while an A/B update or a download is running, since the download shows its
        // progress under the same notification id.
        return !(abUpdating || isDownloading);
    }
}
