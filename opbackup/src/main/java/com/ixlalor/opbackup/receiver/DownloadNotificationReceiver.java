/*
 * Handles the start-download, resume-download and update-now actions. Starting a download needs
 * the patch info held by OTApplication. Without it, a fresh update check is started instead. With
 * it, storage space is checked, and then handleDownloadRequest chooses by network type between
 * starting at once, asking the user to confirm a non-Wi-Fi download, or reporting that there is no
 * network. Update-now installs through the A/B path or reboots into the update, unless the battery
 * is low. Dialogs are shown as system-alert windows, and leaving one re-posts a silent
 * notification so the user can try again.
 */
package com.ixlalor.opbackup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixlalor.framework.event.EventBus;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.lib.app.AlertDialog;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.abupdate.ABUpdateUtils;
import com.ixlalor.opbackup.download.DownloadRequest;
import com.ixlalor.opbackup.download.NotificationHelper;
import com.ixlalor.opbackup.download.task.DownloadManager;
import com.ixlalor.opbackup.enterprise.DeviceUpdateManager;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.update.UpdateManager;
import com.ixlalor.opbackup.utils.AppTrackerUtil;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.DownloadSettings;
import com.ixlalor.opbackup.utils.FileManager;
import com.ixlalor.opbackup.utils.NetworkUtils;
import com.ixlalor.opbackup.utils.SystemUtils;

import java.io.File;
import java.lang.reflect.Field;

public class DownloadNotificationReceiver extends BroadcastReceiver {
    /**
     * The only actions onReceive handles; any other action falls through without effect.
     */
    public static final String ACTION_START_DOWNLOAD = "com.ixlalor.opbackup.action.START_DOWNLOAD";
    public static final String ACTION_RESUME_DOWNLOAD = "com.ixlalor.opbackup.action.RESUME_DOWNLOAD";
    public static final String ACTION_UPDATE_NOW = "com.ixlalor.opbackup.action.UPDATE_NOW";
    /**
     * Compared with the two NOTIFICATION_TYPE values below to choose a DeviceUpdateManager timer
     * to reset; any other value resets none.
     */
    public static final String EXTRA_POLICY_TYPE = "extra.POLICY_TYPE";
    public static final String NOTIFICATION_TYPE_WINDOW = "notification_type_window";
    public static final String NOTIFICATION_TYPE_POSTPONE = "notification_type_postpone";
    /**
     * Passed to showAlertDialog to choose which notification its OK button re-posts.
     */
    public static final int DIALOG_ACTION_DOWNLOAD = 0;
    public static final int DIALOG_ACTION_CANCEL = 1;
    private static final String TAG = "DownloadNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "receive: " + action);
        if (ACTION_START_DOWNLOAD.equals(action)) {
            // Free space is read before the patch check, even when the patch info turns out to be
            // missing.
            long availableStorageSize = SystemUtils.getAvailableStorageSize();
            PatchInfo patchFile = ((OTApplication) OTApplication.getContext()).getPatchFile();
            Log.d(TAG, "onReceive availableStorageSize:" + availableStorageSize);
            if (patchFile == null || TextUtils.isEmpty(patchFile.downloadUrl)) {
                Log.w(TAG, "ACTION_START_DOWNLOAD: patch file url is null, so check update again and get patch info.");
                CheckUpdateReceiver.startCheckUpdateService(context);
            } else {
                Log.d(TAG, "onReceive patchFile size:" + patchFile.packageSize);
                String policyType = intent.getStringExtra(EXTRA_POLICY_TYPE);
                Log.d(TAG, "onReceive policyType:" + policyType);
                File file = new File((FileManager.getOtaDir() + File.separator) + patchFile.patchName);
                // A file already present under the patch name skips the space check. Otherwise
                // free space must be strictly greater than the package size: 3,000 free against a
                // package size of 2,500 proceeds, while equal values show the no-space dialog.
                if (file.exists()) {
                    handleDownloadRequest(context, policyType);
                } else if (availableStorageSize > patchFile.packageSize) {
                    handleDownloadRequest(context, policyType);
                } else {
                    Log.e(TAG, "can not download, no enough storage space");
                    NotificationHelper.collapseStatusBar(context);
                    showNoSpaceDialog(context);
                }
            }
        } else if (ACTION_UPDATE_NOW.equals(action)) {
            NotificationHelper.collapseStatusBar(context);
            // When isBatteryLow() is true, no install starts. The battery-low dialog's OK re-posts the
            // upgrade-now notification.
            if (((OTApplication) OTApplication.getContext()).isBatteryLow()) {
                showAlertDialog(context, context.getString(R.string.system_battery_low), DIALOG_ACTION_DOWNLOAD);
            } else {
                Log.d(TAG, "ACTION_UPDATE_NOW");
                // A/B devices clear the local-update flag and then install the pending update
                // through ABUpdateUtils; other devices reboot into the update.
                if (SystemUtils.isAbUpdateSupported()) {
                    ABUpdateManager.getInstance(OTApplication.getContext()).setIsLocalUpdate(false);
                    // Only STATUS_INSTALL_FAILED (space refused) shows the space dialog; any other
                    // result ends here.
                    if (ABUpdateUtils.installPendingUpdate(OTApplication.getContext(), false) == ABUpdateUtils.STATUS_INSTALL_FAILED) {
                        SystemUtils.showInsufficientSpaceDialog(context, true);
                        return;
                    }
                } else {
                    SystemUtils.rebootToUpdate(OTApplication.getContext(), false);
                }
            }
        } else if (ACTION_RESUME_DOWNLOAD.equals(action)) {
            // Resume goes through the same network handling as start, but with no policy type, so
            // no timer is reset. It then posts a DownloadRequest with type 1 and code 12 straight
            // away, without waiting for any confirmation dialog to be answered.
            resumeDownload(context);
            DownloadRequest downloadRequest = new DownloadRequest();
            downloadRequest.type = 1;
            downloadRequest.code = 12;
            EventBus.getInstance().post(downloadRequest);
        }
    }

    private void resumeDownload(Context context) {
        handleDownloadRequest(context, null);
    }

    /**
     * Wi-Fi starts the download at once. Another available network first closes system dialogs and
     * asks for confirmation: continuing starts the download, while cancelling re-posts the
     * start-download notification. With no network, an alert is shown whose OK does the same
     * re-post.
     */
    private void handleDownloadRequest(final Context context, final String policyType) {
        NetworkUtils networkUtils = ((OTApplication) context.getApplicationContext()).getNetworkUtils();
        boolean isNetworkAvailable = networkUtils.isNetworkAvailable();
        // Wi-Fi is tested first, so isNetworkAvailable only matters when the type is not Wi-Fi.
        if (networkUtils.getNetworkType() == NetworkUtils.NETWORK_TYPE_WIFI) {
            startDownloadAfterNotice(policyType);
        } else if (isNetworkAvailable) {
            context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
            AlertDialog networkDialog = new AlertDialog.Builder(context).setMessage(context.getString(R.string.network_tip)).setPositiveButton(R.string.continue_to_download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DownloadNotificationReceiver.this.startDownloadAfterNotice(policyType);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DownloadNotificationReceiver.this.cancelDownloadTask();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DownloadNotificationReceiver.this.cancelDownloadTask();
                }
            }).create();
            // TYPE_SYSTEM_ALERT lets a dialog built on a receiver context show, since that context
            // has no activity window.
            networkDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            networkDialog.show();
        } else {
            showAlertDialog(context, context.getString(R.string.system_update_no_network), DIALOG_ACTION_CANCEL);
        }
    }

    /**
     * Re-posts the start-download notification silently so the download can be started again
     * later; skipped when UpdateManager has no new version name.
     */
    private void cancelDownloadTask() {
        String newVersionName = UpdateManager.getInstance().getNewVersionName();
        if (!TextUtils.isEmpty(newVersionName)) {
            NotificationHelper.showStartDownloadSilently(OTApplication.getContext(), newVersionName);
        }
    }

    /**
     * Like cancelDownloadTask, but re-posts the upgrade-now notification; reached from the
     * battery-low alert's OK.
     */
    private void resumeDownloadTask() {
        String newVersionName = UpdateManager.getInstance().getNewVersionName();
        if (!TextUtils.isEmpty(newVersionName)) {
            NotificationHelper.showUpgradeNowSilently(OTApplication.getContext(), newVersionName);
        }
    }

    /**
     * A null or empty policy type, as on the resume path, resets no timer. Each call starts a new
     * DownloadStartThread, so the download call runs off the main thread.
     */
    private void startDownloadAfterNotice(String policyType) {
        if (!TextUtils.isEmpty(policyType)) {
            if (NOTIFICATION_TYPE_WINDOW.equals(policyType)) {
                DeviceUpdateManager.resetWindowTimer(OTApplication.getContext());
            } else if (NOTIFICATION_TYPE_POSTPONE.equals(policyType)) {
                DeviceUpdateManager.resetPostponeTimer(OTApplication.getContext());
            }
        }
        new DownloadStartThread().start();
    }

    /**
     * DIALOG_ACTION_DOWNLOAD re-posts the upgrade-now notification and DIALOG_ACTION_CANCEL the
     * start-download one; other values only dismiss. The dialog cannot be cancelled, so OK is the
     * only way out.
     */
    private void showAlertDialog(Context context, String message, int action) {
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.Theme_AlertDialog).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (action == DIALOG_ACTION_DOWNLOAD) {
                    DownloadNotificationReceiver.this.resumeDownloadTask();
                }
                if (action == DIALOG_ACTION_CANCEL) {
                    DownloadNotificationReceiver.this.cancelDownloadTask();
                }
            }
        }).create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
        // Recolor the message text through the dialog's private fields
        try {
            Field alertField = AlertDialog.class.getDeclaredField("mAlert");
            alertField.setAccessible(true);
            Object alertController = alertField.get(alertDialog);
            Field messageViewField = alertController.getClass().getDeclaredField("mMessageView");
            messageViewField.setAccessible(true);
            ((TextView) messageViewField.get(alertController)).setTextColor(context.getColor(CommonUtils.isDarkMode(context) ? R.color.oneplus_contorl_text_color_primary_dark : R.color.oneplus_contorl_text_color_primary_light));

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the dialog it has already shown. It is not cancelable, so OK, which re-posts the
     * start-download notification, is the only exit.
     */
    public AlertDialog showNoSpaceDialog(Context context) {
        AlertDialog noSpaceDialog = new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(R.string.no_enough_space).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DownloadNotificationReceiver.this.cancelDownloadTask();
            }
        }).create();
        noSpaceDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        noSpaceDialog.setCancelable(false);
        noSpaceDialog.show();
        return noSpaceDialog;
    }

    /**
     * A static nested class, so it keeps no reference to the receiver. It reads the patch info
     * again when it runs instead of reusing the one checked in onReceive. It syncs the mobile-data
     * setting, marks the download as a user action, starts the download and records a tracking
     * event with status hand.
     */
    private static class DownloadStartThread extends Thread {
        @Override
        public void run() {
            super.run();
            Logger.log(DownloadNotificationReceiver.TAG, "startDownload", new Object[0]);
            PatchInfo patchFile = ((OTApplication) OTApplication.getContext()).getPatchFile();
            DownloadSettings.syncMobileDataAction();
            DownloadSettings.setDownloadUserAction(true);
            DownloadManager.getInstance().startDownload(patchFile, true);
            AppTrackerUtil.sendKeyedEvent("down_way", "status", "hand");
            Logger.log(DownloadNotificationReceiver.TAG, "startDownload patchFile:%s", patchFile);
        }
    }
}
