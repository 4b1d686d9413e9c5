/*
 * Handles three broadcasts, and only when StorageServiceProvider.isOwner accepts the current user:
 * a connectivity change, a vendor boot-completed action and a permission-agreed action. On boot it
 * resets install-in-progress state. When a stored preference says the device has just rebooted
 * from an upgrade, it decides whether the running version matches the stored target, posts a
 * success or failure notification and deletes downloaded zip packages in the background. The boot
 * and permission-agreed paths then call startUpdateServiceIfPermitted, which schedules the
 * repeating check alarm, may start an immediate check and starts the backup service. Each public
 * static entry point first checks CommonUtils.isPermissionAgreed and does nothing when it is
 * false.
 */
package com.ixlalor.opbackup.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.ixlalor.opbackup.CheckUpdateService;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.compat.StorageServiceProvider;
import com.ixlalor.opbackup.download.NotificationHelper;
import com.ixlalor.opbackup.service.BackupService;
import com.ixlalor.opbackup.utils.AppPreferences;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.DeviceInfoUtils;
import com.ixlalor.opbackup.utils.FeatureSupport;
import com.ixlalor.opbackup.utils.FileManager;
import com.ixlalor.opbackup.utils.OpLog;
import com.ixlalor.opbackup.utils.OtaFeedbackReporter;
import com.ixlalor.opbackup.utils.SettingUtils;
import com.ixlalor.opbackup.utils.SystemUtils;
import com.ixlalor.opbackup.utils.ThreadUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class CheckUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "CheckUpdateReceiver";

    /**
     * A vendor-specific action string, not Intent.ACTION_BOOT_COMPLETED; the boot handling in
     * onReceive runs only for this exact action.
     */
    private static final String BOOT_COMPLETED_ACTION = "com.oem.intent.action.BOOT_COMPLETED";

    private static final String PERMISSION_AGREE_ACTION =
            "oneplus.intent.action.PERMISSION_AGREE_CHANGE";

    /**
     * Branch prefixes compared with the results of SystemUtils.extractBranchName in
     * isVersionUpgradeMatch and isOp7PToQUpgrade; only equality between them matters.
     */
    private static final String VERSION_T = "T";

    private static final String VERSION_H = "H";
    private static final String VERSION_K = "K";

    private static final String VERSION_O = "O";
    private static final String VERSION_J = "J";

    private static final String VERSION_X = "X";
    private static final String VERSION_W = "W";

    private static final String VERSION_Y = "Y";
    private static final String VERSION_P = "P";

    /**
     * Target prefixes that count as a match when the running version's prefix is VERSION_T.
     * Arrays.asList gives a fixed-size list, so it cannot grow at run time.
     */
    private static final List<String> UPGRADE_SOURCE_VERSIONS = Arrays.asList(VERSION_X, VERSION_Y);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        OpLog.logInfo(TAG, "receive: " + action);
        // Users that isOwner rejects return here before any action is handled, so boot cleanup,
        // alarms and backups never run for them.
        if (!StorageServiceProvider.isOwner(Process.myUserHandle())) {
            OpLog.logDebug(TAG, "not owner.");
            return;
        }
        // EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without that extra counts as
        // connected; the branch logs the state and returns when there is no connection.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean hasConnection = !intent
                    .getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            OpLog.logInfo(TAG, "Got connectivity change, has connection: " + hasConnection);
            if (!hasConnection) {
                return;
            }
        } else if (BOOT_COMPLETED_ACTION.equals(action)) {
            // This setting is reset to 0 on every handled boot, before the feature check, so it is
            // cleared even when the rest of the boot work is skipped.
            Settings.System.putInt(context.getContentResolver(), "oneplus_ota_installing", 0);
            // When this feature is supported, the boot path stops here, with no upgrade check,
            // file cleanup or alarm scheduling.
            if (FeatureSupport.isFeatureGotaSupported()) {
                return;
            }
            // On A/B devices both local-install preferences are cleared. commit() writes
            // synchronously, so the values are stored before the reads below.
            if (SystemUtils.isAbUpdateSupported()) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                defaultSharedPreferences.edit().putBoolean("pref_installing_local_update", false).commit();
                defaultSharedPreferences.edit().putString("pref_installing_ota_id", null).commit();
            }
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean bootFromUpgrade = defaultSharedPreferences.getBoolean("pref_boot_from_upgrade", false);
            OpLog.logInfo(TAG, "bootFromOtaUpgrade = " + bootFromUpgrade);
            // The flag is cleared before notifyUpgradeState so a later boot does not report the
            // same upgrade again. notifyUpgradeState also runs before
            // startUpdateServiceIfPermitted, so after a successful upgrade
            // has_new_version_to_update is already 0 when that method reads it.
            if (bootFromUpgrade) {
                AppPreferences preferences = new AppPreferences(context);
                // Stores the saved upgrade log again, keyed by the running display version.
                preferences.putString(DeviceInfoUtils.getDisplayVersion(), preferences.getString("pref_upgrade_log"));
                defaultSharedPreferences.edit().putBoolean("pref_boot_from_upgrade", false).commit();
                notifyUpgradeState(context);
                // Deletion runs off the main thread, where onReceive is called, and the receiver
                // does not wait for it to finish.
                ThreadUtils.runOnBackgroundThread(() -> deleteOtaDownloads());
            }
            // Only non-A/B devices track a locally installed package. Its flag is cleared before
            // the delete is queued, so a delete that fails is not attempted again on the next
            // boot.
            if (!SystemUtils.isAbUpdateSupported()) {
                boolean bootFromLocalUpgrade = defaultSharedPreferences.getBoolean("pref_boot_from_local_upgrade", false);
                OpLog.logInfo(TAG, "bootFromLocalUpgrade=" + bootFromLocalUpgrade);
                if (bootFromLocalUpgrade) {
                    defaultSharedPreferences.edit().putBoolean("pref_boot_from_local_upgrade", false).commit();
                    ThreadUtils.runOnBackgroundThread(() -> deleteLocalUpdatePackage());
                }
            }
            startUpdateServiceIfPermitted(context);
        } else if (PERMISSION_AGREE_ACTION.equals(action)) {
            startUpdateServiceIfPermitted(context);
        }
    }

    /**
     * Does nothing until the permission is agreed. The alarm setup runs on a background thread. 2
     * * 24 * 60 * 60 * 1000 = 172,800,000 ms (two days), which still fits in the int parameter.
     */
    private void startUpdateServiceIfPermitted(Context context) {
        if (CommonUtils.isPermissionAgreed(context)) {
            OpLog.logInfo(TAG, "startServiceIfPermissionAgree--true");
            ThreadUtils.runOnBackgroundThread(() ->
                    CheckUpdateReceiver.scheduleUpdateCheck(context, 2 * 24 * 60 * 60 * 1000));
            // A setting value of 1 starts an immediate check 5 s later on the main thread. Any
            // other value, including the default 0 for a missing setting, leaves checking to the
            // alarm alone.
            if (1 == Settings.System.getInt(OTApplication.getContext().getContentResolver(), "has_new_version_to_update", 0)) {
                ThreadUtils.postToMainThreadDelayed(() -> CheckUpdateReceiver.startCheckUpdateService(context), 5000L);
            }
            // Runs whatever the update-check state is, as long as the permission is agreed.
            startBackupIfAllowed(context);
        }
    }

    /**
     * Re-arms a single repeating RTC alarm that starts CheckUpdateService with ACTION_CHECK every
     * delay ms. The PendingIntent always uses request code 0 and FLAG_UPDATE_CURRENT, so every
     * call addresses the same alarm, and cancel() drops the earlier schedule before setRepeating.
     * With a two-day delay and a last check one day ago, the first run is one day from now; with
     * no stored time (0), the sum is long past, so it runs at once.
     */
    public static void scheduleUpdateCheck(Context context, int delay) {
        if (!CommonUtils.isPermissionAgreed(context)) {
            return;
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        long lastCheckTime = defaultSharedPreferences.getLong("pref_last_update_check", 0);
        Intent intent = new Intent(context, CheckUpdateService.class);
        intent.setAction(CheckUpdateService.ACTION_CHECK);
        PendingIntent service = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (service == null || alarmManager == null) {
            return;
        }
        alarmManager.cancel(service);
        // delay is widened to long in this addition, so the sum cannot overflow for any int delay.
        long nextCheckTime = lastCheckTime + delay;
        long firstTime = (nextCheckTime > System.currentTimeMillis()) ? nextCheckTime : System.currentTimeMillis();
        alarmManager.setRepeating(AlarmManager.RTC, firstTime, delay, service);
    }

    /**
     * Starts BackupService only for an admin user, and only when wifi_only_setting (default true)
     * is true or retail mode is running. When both are false, nothing happens and nothing is
     * logged.
     */
    public static void startBackupIfAllowed(Context context) {
        if (!CommonUtils.isPermissionAgreed(context)) {
            return;
        }
        boolean wifiOnlySetting = AppPreferences.getDefaultBooleanOrDefault(
                OTApplication.getContext(), "wifi_only_setting", true);
        boolean isRetailMode = SettingUtils.isRetailModeRunning(context);
        if (wifiOnlySetting || isRetailMode) {
            UserManager userManager = UserManager.get(context);
            if (userManager.isAdminUser()) {
                BackupService.startBackup(context);
                return;
            }
            OpLog.logWarning(TAG, "non admin user");
        }
    }

    /**
     * Starts CheckUpdateService directly with ACTION_CHECK and with boot_completed set to true on
     * every call, including calls from DownloadNotificationReceiver that are not made at boot.
     */
    public static void startCheckUpdateService(Context context) {
        if (!CommonUtils.isPermissionAgreed(context)) {
            return;
        }
        Intent intent = new Intent(context, CheckUpdateService.class);
        intent.putExtra("boot_completed", true);
        intent.setAction(CheckUpdateService.ACTION_CHECK);
        context.startService(intent);
    }

    /**
     * Removes only the top-level .zip files in the two hidden download folders under external
     * storage; other files stay.
     */
    private void deleteOtaDownloads() {
        deleteZipFilesIn(FileManager.getExternalStoragePath() + File.separator + ".Ota");
        deleteZipFilesIn(FileManager.getExternalStoragePath() + File.separator + ".OnePlusH2Ota");
    }

    private void deleteZipFilesIn(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            return;
        }
        // list() returns null when the path is not a readable directory, which skips the loop. The
        // suffix test is case-sensitive, subfolders are not entered and the result of delete() is
        // not checked.
        String[] list = folder.list();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].endsWith(".zip")) {
                    new File(path + File.separator + list[i]).delete();
                }
            }
        }
    }

    /**
     * Deletes a single fixed package file under the .OTA_Backup folder if it exists; nothing else
     * in that folder is touched.
     */
    private void deleteLocalUpdatePackage() {
        String otaFullPath = FileManager.getExternalStoragePath() + File.separator + ".OTA_Backup" + File.separator + "__Oneplus_Update.zip";
        File updatePackage = new File(otaFullPath);
        if (updatePackage.exists()) {
            OpLog.logInfo(TAG, "delete: " + otaFullPath);
            updatePackage.delete();
        }
    }

    /**
     * Decides from the running OTA version and the stored target whether the last upgrade
     * succeeded, stores the result in pref_upgrade_state and reports "1" or "0" through
     * OtaFeedbackReporter. Any one of these counts as success: an exact string match, a listed
     * prefix pair from isVersionUpgradeMatch, the prefix pair from isOp7PToQUpgrade, or the
     * special case below.
     */
    private void notifyUpgradeState(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String currentOtaVersion = DeviceInfoUtils.getOtaVersion();
        String upgradeToVersion = defaultSharedPreferences.getString("pref_upgrade_to_version", "");
        OpLog.logDebug(TAG, "notifyUpgradeState currentOtaVersion: " + currentOtaVersion + " upgradeToVersion:" + upgradeToVersion);
        // True only when no target was stored, isSkuChina() is false and the model equals one
        // fixed string. This counts as success, but no notification is shown.
        boolean isOp7SupportVersion = !CommonUtils.isSkuChina() && TextUtils.isEmpty(upgradeToVersion) && Build.MODEL.equalsIgnoreCase("ONEPLUS A5010");
        // The running version is passed as the local side and the stored target as the target
        // side, and the prefix pairs are directional, so swapping the arguments changes which
        // pairs count.
        boolean versionUpgradeMatch = isVersionUpgradeMatch(currentOtaVersion, upgradeToVersion);
        boolean op7PtoQVersion = isOp7PToQUpgrade(currentOtaVersion, upgradeToVersion);
        boolean upgradeSuccess = upgradeToVersion.equals(currentOtaVersion) || versionUpgradeMatch || op7PtoQVersion || isOp7SupportVersion;
        OpLog.logDebug(TAG, "upgradeSuccess:" + upgradeSuccess);
        defaultSharedPreferences.edit().putBoolean("pref_upgrade_state", upgradeSuccess).commit();
        // On success, a tap on the notification opens an activity for the UpdateLog action.
        // FLAG_ONE_SHOT lets that PendingIntent be sent only once.
        if (upgradeSuccess) {
            Resources resources = context.getResources();
            Intent intent = new Intent("oneplus.intent.action.UpdateLog");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("versionName", currentOtaVersion);
            intent.putExtra("recentUpgradeSuccess", upgradeSuccess);
            PendingIntent activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            if (!isOp7SupportVersion) {
                // The text shows the stored notification version name, or the running OTA version
                // when none was stored.
                String versionName = defaultSharedPreferences.getString("pref_upgrade_to_version_notification", "");
                if (TextUtils.isEmpty(versionName)) {
                    versionName = DeviceInfoUtils.getOtaVersion();
                }
                NotificationHelper.showNotificationWithIntent(context, activity, resources.getString(R.string.system_update_messages_success_title),
                        String.format(resources.getString(R.string.system_update_messages_success_text), versionName), R.drawable.ic_upgrade_success);
            }
            OtaFeedbackReporter.getInstance(context.getApplicationContext()).reportUpgradeState("1");
            // Resetting this setting keeps startUpdateServiceIfPermitted from starting its 5 s
            // delayed check on later boots.
            Settings.System.putInt(context.getContentResolver(), "has_new_version_to_update", 0);
            return;
        }
        // On failure, has_new_version_to_update keeps its value and the notification opens an
        // activity for a CheckUpdate action with fromNotification set. The action string depends
        // on CommonUtils.isOlderThanO().
        Intent intent;
        if (CommonUtils.isOlderThanO()) {
            intent = new Intent("android.intent.action.CheckUpdate");
        } else {
            intent = new Intent("oneplus.intent.action.CheckUpdate");
        }
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Resources resources = context.getResources();
        NotificationHelper.showNotificationWithIntent(context, activity, resources.getString(R.string.system_update_messages_failed_title),
                resources.getString(R.string.system_update_messages_failed_text), R.drawable.ic_upgrade_failed);
        OtaFeedbackReporter.getInstance(context.getApplicationContext()).reportUpgradeState("0");
    }

    /**
     * Compares only the prefixes from extractBranchName, so a listed (local, target) pair counts as
     * a successful upgrade although the full strings differ. The VERSION_T rule applies on every
     * device; the others apply only to the checked series. Any parse exception yields false.
     */
    private static boolean isVersionUpgradeMatch(String localUpgradeVersion, String targetVersionName) {
        try {
            String localVersion = SystemUtils.extractBranchName(localUpgradeVersion);
            String targetVersion = SystemUtils.extractBranchName(targetVersionName);
            // Example: a running prefix of T with a stored target of X or Y matches on any device,
            // while a target of W does not.
            if (VERSION_T.equals(localVersion) && UPGRADE_SOURCE_VERSIONS.contains(targetVersion)) {
                OpLog.logDebug(TAG, "MATCH!");
                return true;
            }
            // The pairs are ordered: on this series, running J with target O matches, but running
            // O with target J falls through to false.
            if (CommonUtils.isOnePlus5Series()) {
                if (VERSION_J.equals(localVersion) && VERSION_O.equals(targetVersion)) {
                    OpLog.logDebug(TAG, "MP O2 - Treble");
                    return true;
                } else if (VERSION_K.equals(localVersion) && VERSION_H.equals(targetVersion)) {
                    OpLog.logDebug(TAG, "MP H2 - Treble");
                    return true;
                }
            }
            if (CommonUtils.isOnePlus6Series()) {
                if (VERSION_X.equals(localVersion) && VERSION_W.equals(targetVersion)) {
                    OpLog.logDebug(TAG, "OBT O2 - IN");
                    return true;
                } else if (VERSION_X.equals(localVersion) && VERSION_W.equals(targetVersion)) {
                    OpLog.logDebug(TAG, "OBT H2 - IN");
                    return true;
                } else if (VERSION_Y.equals(localVersion) && VERSION_X.equals(targetVersion)) {
                    OpLog.logDebug(TAG, "OBT Q");
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            OpLog.logError(TAG, "parse error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns false unless isSkuChina() is false and the device is in the 7 series. A parse
     * exception also yields false.
     */
    private static boolean isOp7PToQUpgrade(String fromVersion, String toVersion) {
        if (CommonUtils.isSkuChina()) {
            OpLog.logDebug(TAG, "isOP7PToQVersion is H2 OS");
            return false;
        }
        if (!CommonUtils.isOnePlus7Series()) {
            OpLog.logDebug(TAG, "isOP7PToQVersion is not OP7 series");
            return false;
        }
        boolean isOSP7PToQVersion = false;
        try {
            String fromVersionPrefix = SystemUtils.extractBranchName(fromVersion);
            String toVersionPrefix = SystemUtils.extractBranchName(toVersion);
            // Example on a qualifying device: a running prefix of P with a stored target prefix of
            // O gives true, while any other pair, including O then P, gives false.
            if (VERSION_P.equals(fromVersionPrefix) && VERSION_O.equals(toVersionPrefix)) {
                OpLog.logDebug(TAG, "isOP7PToQVersion MATCH!");
                isOSP7PToQVersion = true;
            }
            return isOSP7PToQVersion;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
