/*
 * Shared base for the processors that start or pause the download of the update package described
 * by the application's PatchInfo when device events arrive. Subclasses implement start() and
 * stop() and call startAutoDownload() or pauseDownload() from their callbacks. startAutoDownload()
 * reads every setting and device state first, then runs a fixed chain of checks that each log and
 * return. Only when all checks pass does it start the download on a background thread.
 * pauseDownload() posts a pause event before it requests the stop.
 */
package com.ixlalor.opbackup.download.processor;

import android.util.Log;

import com.ixlalor.framework.event.EventBus;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.download.DownloadRequest;
import com.ixlalor.opbackup.download.task.DownloadManager;
import com.ixlalor.opbackup.enterprise.DeviceUpdateManager;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.utils.AppTrackerUtil;
import com.ixlalor.opbackup.utils.DownloadSettings;
import com.ixlalor.opbackup.utils.FileManager;
import com.ixlalor.opbackup.utils.NetworkUtils;
import com.ixlalor.opbackup.utils.SettingUtils;
import com.ixlalor.opbackup.utils.SystemUtils;
import com.ixlalor.opbackup.utils.ThreadUtils;

import java.io.File;

public abstract class BaseProcessor {
    public static final String TAG = "AbstractProcessor";

    /**
     * Refreshed on each startAutoDownload() call and read later by the background task that call
     * starts.
     */
    private PatchInfo otaInfo;

    /**
     * Always true here. The subclasses register and unregister their receivers only when it holds,
     * so start() and stop() must both see the same value.
     */
    protected boolean isEnabled() {
        return true;
    }

    public abstract void start();

    public abstract void stop();

    protected void startAutoDownload() {
        otaInfo = ((OTApplication) OTApplication.getContext()).getPatchFile();

        boolean wifiOnlyOta = DownloadSettings.isWifiOnly();
        final boolean retailModeEnabled = SettingUtils.isRetailModeRunning(OTApplication.getContext());
        boolean downloadUnderMobileData = DownloadSettings.isDownloadEnabled();

        final boolean isDownloading = DownloadManager.getInstance().isDownloading();
        final boolean netConnected = NetworkUtils.isNetworkConnected(OTApplication.getContext());
        // Guarded by the null check, so a missing patch counts as not existing. A file under the
        // OTA directory whose size matches packageSize makes a later check skip the download.
        final boolean pkgExist = otaInfo != null && FileManager.isFileSizeMatch(
            FileManager.getOtaDir() + File.separator + otaInfo.patchName, otaInfo.packageSize);

        //make for update policy.
        final boolean needAutoDownloadForUpdatePolicy = DeviceUpdateManager
                .isPolicySetAndUpdateAvailable(OTApplication.getContext());
        // With a policy set and an update available, both settings flags are forced true, so
        // neither settings check below can stop the download.
        if (needAutoDownloadForUpdatePolicy){
            wifiOnlyOta = true;
            downloadUnderMobileData = true;
            Log.d(TAG, "startAutoDownlod NeedAutoDownloadForUpdatePolicy");
        }

        // abBusy stays false on devices without A/B support. Otherwise a running update, a pending
        // reboot, or a failed update that can still be retried each block a new download.
        boolean abBusy = false;
        if (SystemUtils.isAbUpdateSupported()) {
            final ABUpdateManager abMgr = ABUpdateManager.getInstance(OTApplication.getContext());
            abBusy = abMgr.isUpdating()
                || abMgr.isWaitingReboot()
                || (abMgr.isUpdateFailed() && abMgr.canRetry());
        }

        if (abBusy) {
            Logger.log(TAG, "AB ret");
            return;
        }

        if (!netConnected) {
            Logger.log(TAG, "netunable ret");
            return;
        }

        // Retail mode bypasses this check and the next one. Outside retail mode both settings must
        // be true.
        if (!(wifiOnlyOta) && !retailModeEnabled) {
            Logger.log(TAG, "ota option ret");
            return;
        }

        if (!downloadUnderMobileData && !retailModeEnabled) {
            Logger.log(TAG, "user enable ret");
            return;
        }

        if (isDownloading) {
            Logger.log(TAG, "downloading ret");
            return;
        }

        if (otaInfo == null) {
            Logger.log(TAG, "patchFile ret");
            return;
        }

        if (otaInfo.downloadUrl == null || otaInfo.downloadUrl.isEmpty()) {
            Logger.log(TAG, "patchFile url ret");
            return;
        }

        if (pkgExist) {
            Logger.log(TAG, "exist ret");
            return;
        }

        // Runs last, only after every local check has passed.
        if(!DeviceUpdateManager.isUpdateAvailableWithoutTimer(OTApplication.getContext())){
            Log.w(TAG, "startAutoDownlod, can not download for update policy.");
            return;
        }

        Logger.log(TAG, "start auto Download !");

        // The download is marked as not started by the user before it begins. The tracker event is
        // sent at once, without waiting for the background task.
        ThreadUtils.runOnBackgroundThread(() -> {
            DownloadSettings.setDownloadUserAction(false);
            DownloadManager.getInstance().startDownload(otaInfo, false);
        });

        AppTrackerUtil.sendKeyedEvent("down_way", "status", "auto");
    }

    /**
     * Returns with no effect when nothing is downloading. A running download keeps going only when
     * user action and mobile-data downloads are both enabled.
     */
    protected void pauseDownload() {
        boolean isDownloading = DownloadManager.getInstance().isDownloading();
        boolean allowUserAction = DownloadSettings.isUserActionEnabled();
        boolean downloadUnderMobileData = DownloadSettings.isDownloadUnderMobileDataAllowed();

        if (!isDownloading) {
            Logger.log(TAG, "pause no downloading ret !");
            return;
        }

        if (allowUserAction && downloadUnderMobileData) {
            Logger.log(TAG, "pause user action ret !");
            return;
        }

        Logger.log(TAG, "pause Downlod !");

        // The pause event goes out before the stop is requested, and the stop itself runs on a
        // background thread.
        sendPauseEvent();

        ThreadUtils.runOnBackgroundThread(() ->
            DownloadManager.getInstance().stopDownload());
    }

    /**
     * Posts a DownloadRequest with type 1 and code 7 on the EventBus for its subscribers.
     */
    private void sendPauseEvent() {
        DownloadRequest req = new DownloadRequest();
        req.type = 1;
        req.code = 7;
        EventBus.getInstance().post(req);
    }
}
