/*
 * Handles the three notification actions of an A/B update: rebooting into the applied update,
 * retrying a failed install and installing a pending one. No action runs unless the device
 * supports A/B updates. Non-local retry and install first check the battery and show a system
 * alert dialog when it is low. Otherwise they clear the local-update flag and call
 * installPendingUpdate, showing the insufficient-space dialog when that refuses for space and
 * opening the update check screen in every other case. Retrying a local update reopens the local
 * update screen.
 */
package com.ixlalor.opbackup.abupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.ixlalor.opbackup.LocalUpdateActivity;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.download.NotificationHelper;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.SystemUtils;

public class ABUpdateNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "ABUpdateNotificationReceiver";

    /**
     * ABUpdateNotificationService attaches REBOOT_NOW and RETRY_AGAIN to its notifications.
     */
    public static final String ACTION_REBOOT_NOW = "com.ixlalor.opbackup.action.REBOOT_NOW";
    public static final String ACTION_RETRY_AGAIN = "com.ixlalor.opbackup.action.RETRY_AGAIN";
    public static final String ACTION_INSTALL_NOW = "com.ixlalor.opbackup.action.INSTALL_NOW";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();

        // Checked before logging, so on unsupported devices every action is dropped without a
        // trace.
        if (!SystemUtils.isAbUpdateSupported()) {
            return;
        }

        Log.d(TAG, "onReceive:" + action);
        if (ACTION_REBOOT_NOW.equals(action)) {
            SystemUtils.rebootAsUpdateSuccess(ctx);
        } else if (ACTION_RETRY_AGAIN.equals(action)) {
            // For a local update the user goes back to LocalUpdateActivity rather than having a
            // package reinstalled automatically.
            if (ABUpdateManager.getInstance(ctx).isLocalUpdate()) {
                Intent startIntent = new Intent(ctx, LocalUpdateActivity.class);
                // A receiver has no task of its own, so the activity needs a new one.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ctx.startActivity(startIntent);
            } else {
                // When the application reports low battery, a retry only shows the low-battery dialog
                // and installs nothing.
                if(((OTApplication)OTApplication.getContext()).isBatteryLow()){
                    String batteryLowMessage = ctx.getResources().getString(R.string.system_battery_low);
                    showBatteryLowDialog(ctx,batteryLowMessage);
                } else{
                Log.d(TAG,"ACTION_RETRY");
                // Marking the update as non-local also clears the stored OTA id, and lets the
                // manager's canRetry return true again while retryCount is below 1.
                ABUpdateManager.getInstance(ctx).setIsLocalUpdate(false);
                // Only STATUS_INSTALL_FAILED (space refused) shows the space dialog. Any other result
                // opens the update check screen instead.
                if(ABUpdateUtils.installPendingUpdate(ctx, true) == ABUpdateUtils.STATUS_INSTALL_FAILED){
                    NotificationHelper.collapseStatusBar(ctx);
                    SystemUtils.showInsufficientSpaceDialog(ctx, true);
                }
                else{
                    /*start to immediate check update*/
                    Intent checkIntent = new Intent("oneplus.intent.action.CheckUpdate");
                    checkIntent.putExtra("fromNotification", true);
                    checkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(checkIntent);
                   }
                }
            }
        } else if (ACTION_INSTALL_NOW.equals(action)) {
            // registerReceiver with a null receiver registers nothing and returns the current
            // sticky battery intent.
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = ctx.registerReceiver(null, ifilter);
            // A missing level extra defaults to 0 and a missing scale to 100.
            int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int batteryMax = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int batteryPct = CommonUtils.getPercent(batteryLevel, batteryMax);
            // The threshold includes 20 itself; this path reads the sticky battery intent, while
            // RETRY_AGAIN asks the application whether the battery is low.
            if(batteryPct<= 20){
                Intent closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                ctx.sendBroadcast(closeDialogsIntent);
                NotificationHelper.collapseStatusBar(ctx);
                String batteryLowMessage = ctx.getResources().getString(R.string.system_battery_low);
                showBatteryLowDialog(ctx,batteryLowMessage);
            }else {
                Log.d(TAG,"sufficient battery, going to install...");
                ABUpdateManager.getInstance(ctx).setIsLocalUpdate(false);
                if(ABUpdateUtils.installPendingUpdate(ctx,true) == ABUpdateUtils.STATUS_INSTALL_FAILED){
                    NotificationHelper.collapseStatusBar(ctx);
                    SystemUtils.showInsufficientSpaceDialog(ctx, true);
                }
                else{
                     /*start to immediate check update*/
                    Intent checkIntent = new Intent("oneplus.intent.action.CheckUpdate");
                    checkIntent.putExtra("fromNotification", true);
                    checkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(checkIntent);
                }
            }
        }
    }

    /**
     * TYPE_SYSTEM_ALERT lets the dialog appear from a receiver context that has no activity
     * window; since it cannot be cancelled, only the OK button dismisses it.
     */
    private void showBatteryLowDialog(Context context,String message) {
        com.ixlalor.lib.app.AlertDialog batteryLowDialog = new com.ixlalor.lib.app.AlertDialog.Builder(context, R.style.Theme_AlertDialog)
                .setDarkMode(CommonUtils.isDarkMode(context))
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        Window window = batteryLowDialog.getWindow();
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        batteryLowDialog.setCancelable(false);
        batteryLowDialog.setCanceledOnTouchOutside(false);
        batteryLowDialog.show();
    }
}
