/*
 * Singleton that drives the patch download and its verification. startDownload takes a wake lock
 * and hands the patch to a Downloader running on a two-thread pool. The Downloader's progress
 * callbacks become EventBus progress events and a throttled notification, and its status codes
 * become status events through handleResult. Status 8 starts package verification on its own
 * thread unless the update wizard still needs downloading. The verifier's result is fed back into
 * handleResult, which releases the wake lock and may reset state.
 */
package com.ixlalor.opbackup.download.task;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.PowerManager;
import android.util.Log;

import com.ixlalor.framework.event.EventBus;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.abupdate.ABUpdateUtils;
import com.ixlalor.opbackup.compat.DiagnosticReporter;
import com.ixlalor.opbackup.download.DownloadRequest;
import com.ixlalor.opbackup.download.NotificationHelper;
import com.ixlalor.opbackup.download.verify.EmptyVerifyListener;
import com.ixlalor.opbackup.download.verify.PackageVerifier;
import com.ixlalor.opbackup.download.verify.VerifyListener;
import com.ixlalor.opbackup.enterprise.DeviceUpdateManager;
import com.ixlalor.opbackup.service.DownloadWizardService;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.update.UpdateManager;
import com.ixlalor.opbackup.updatewizard.UpdateWizardUtils;
import com.ixlalor.opbackup.utils.AppPreferences;
import com.ixlalor.opbackup.utils.AppTrackerUtil;
import com.ixlalor.opbackup.utils.FileManager;
import com.ixlalor.opbackup.utils.NetworkUtils;
import com.ixlalor.opbackup.utils.SettingUtils;
import com.ixlalor.opbackup.utils.SystemUtils;
import com.ixlalor.opbackup.utils.ThreadUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

    private static final String TAG = "DownloadTaskManager";
    /**
     * Splits the reported percent so that downloading covers 99.9 of it and verification the last
     * 0.1. With the download at 100 and verification at 0, the truncated result is 99.
     */
    private static final float PROGRESS_FACTOR = 99.9f / 100;
    private static final int BYTES_PER_MB = 1024 * 1024;
    /**
     * getSegmentSize divides the package size in MB by this, so a 2800 MB package gives segments
     * of 100.
     */
    private static final int SEGMENT_COUNT = 28;
    private static final int REQUEST_NETWORK_TIMEOUT_MS = 5 * 1000;
    private static final long NOTIFY_INTERVAL_MS = 2000;  // 2 seconds
    private DownloadHandler downloadHandler;
    private ExecutorService executor;
    private boolean verifyingPackage = false;
    private Thread verifyThread;
    private PowerManager.WakeLock wakeLock;
    private PatchInfo patchInfo;
    /**
     * Set by stopDownload and cleared by startDownload, startVerifyPackage and reset. While it is
     * set, verify progress stops rising and notifications below 100 are skipped.
     */
    private boolean paused = false;
    /**
     * Raised only by onVerifyProgress, and set back to 0 by reset and by a failed verification.
     */
    private int verifyProgress = 0;
    private long lastNotifyTime;
    /**
     * Download status 8 first goes through a wizard check. If the wizard for the server OTA id is
     * not downloaded, the wizard service is started and no status is handled here. Otherwise
     * status 8, like every other status, reaches handleResult.
     */
    private DownloadListener listener = new DownloadListener() {
        @Override
        public void onStatusChanged(int status) {
            // 8: download finished, package needs verifying
            if (status == 8) {
                // start download wizard
                if (!UpdateWizardUtils.isDownloaded(UpdateWizardUtils.getServerOtaId())) {
                    Log.v(TAG, "update wizard is not download, start download");
                    // start wizard download
                    startDownloadWizard();
                } else {
                    // trigger OTA verify mechanism
                    Log.v(TAG, "update wizard is already downloaded");
                    handleResult(status);
                }
            } else {
                handleResult(status);
            }
        }

        @Override
        public void onProgressUpdated(PatchInfo info) {
            onPatchUpdated(info);
        }
    };


    /**
     * The instance is built on the first getInstance call, when the JVM initializes this holder
     * class.
     */
    private static class Holder {
        public static DownloadManager INSTANCE = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return Holder.INSTANCE;
    }

    private DownloadManager() {
        init();
    }

    /**
     * The wake lock is not reference counted, so a single release frees it however many acquires
     * came before.
     */
    private void init() {
        executor = Executors.newFixedThreadPool(2);
        downloadHandler = new Downloader(OTApplication.getContext(), executor, listener);
        PowerManager powerManager = (PowerManager) OTApplication.getContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.setReferenceCounted(false);
        connectivityManager = ConnectivityManager.from(OTApplication.getContext());
    }

    /**
     * Without CTA permission it returns before taking the wake lock. Only an auto-install download
     * scans networks. When a usable wifi network is found, mobile data is on, one-time notify is
     * not disabled and no cellular network exists, it requests one and enables the SLA notify.
     * Dual 4G is passed as true only when smart link aggregation is on, this app is in the SLA
     * list and wifi DBS is off.
     */
    public void startDownload(PatchInfo patchInfo, boolean shouldAutoInstall) {
        if (!SettingUtils.isCtaAllowed(OTApplication.getContext())) {
            Log.w(TAG, "startDownload Network permission not allowed");
            return;
        }
        Log.d(TAG, "startDownload PatchFile");
        paused = false;
        acquireWakeLock();
        NotificationHelper.cancelNotificationById(R.string.str_abupdate_install_update);
        NotificationHelper.cancelNotificationById(R.string.str_abupdate_install_update);
        boolean isDual4GEnabled = false;
        if (shouldAutoInstall) {
            findNetworks();
            if (!SettingUtils.isOneTimeNotifyDisabled()
                    && wifiNetwork != null
                    && NetworkUtils.isMobileDataEnabled(OTApplication.getContext())) {
                if (cellNetwork == null) {
                    requestCellNetwork();
                    SettingUtils.enableSlaNotify();
                } else {
                    Log.w(TAG, "startDownload cell network is not null");
                }
            }
            if (SettingUtils.isSmartLinkAggregationEnabled()
                    && SettingUtils.isOpbackupInSlaAppList()
                    && !SettingUtils.isWifiDbsEnabled()) {
                isDual4GEnabled = true;
            }
        }
        downloadHandler.enqueue(patchInfo, shouldAutoInstall, isDual4GEnabled);
    }

    private ConnectivityManager connectivityManager;
    private Network wifiNetwork;
    private Network cellNetwork;

    /**
     * Sets paused first so that progress arriving after the stop no longer updates the
     * notification. It then interrupts the verify thread if one was started.
     */
    public void stopDownload() {
        Logger.log(TAG, "stopDownload");
        paused = true;
        downloadHandler.stop();
        cancelCheckingNotificationDelayed();
        if (verifyThread != null) {
            verifyThread.interrupt();
        }
    }

    public boolean isDownloading() {
        return downloadHandler.isDownloading();
    }

    /**
     * Type 1 requests carry a status code for EventBus subscribers.
     */
    public void postStatusEvent(int status) {
        DownloadRequest request = new DownloadRequest();
        request.type = 1;
        request.code = status;
        EventBus.getInstance().post(request);
    }

    /**
     * Type 0 requests carry overall progress, downloaded size and remaining time.
     */
    public void postProgressEvent() {
        DownloadRequest request = new DownloadRequest();
        request.type = 0;
        request.progress = getOverallProgress();
        request.downloadedSize = getDownloadedSizeText();
        request.remainingTime = getRemainingTimeText();
        EventBus.getInstance().post(request);
    }

    /**
     * Allows one update per two seconds, and none while paused, except at 100 percent. If the last
     * update was at 1000 ms, a call at 2500 ms with progress 50 returns, and a call at 3000 ms
     * shows it.
     */
    private void updateNotification() {
        long curMilliseconds = System.currentTimeMillis();
        if (100 != getOverallProgress() && (curMilliseconds - lastNotifyTime) < NOTIFY_INTERVAL_MS) {
            return;
        }
        if (paused) {
            // check invoked after cancel
            if (100 != getOverallProgress()) {
                Logger.log(TAG, "Download paused, skip notification update");
                return;
            }
        }

        lastNotifyTime = curMilliseconds;
        NotificationHelper.showDownloadProgress(OTApplication.getContext()
                , String.format(OTApplication.getContext().getString(R.string.system_downloading),
                        UpdateManager.getInstance().getNewVersionName())
                , OTApplication.getContext().getString(R.string.notification_downloading)
                , getOverallProgress()
        );
    }

    public void refreshProgress() {
        postProgressEvent();
        updateNotification();
    }

    /**
     * Stores the patch both here and on the application, where startVerifyPackage and
     * getDownloadPercent read it.
     */
    private void onPatchUpdated(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
        ((OTApplication) OTApplication.getContext()).setPatchFile(patchInfo);
        postProgressEvent();
        updateNotification();
    }

    /**
     * Progress only moves up, and not while paused, but events and the notification refresh either
     * way.
     */
    private void onVerifyProgress(int progress) {
        if (progress > verifyProgress && !paused) {
            verifyProgress = progress;
        }
        postProgressEvent();
        updateNotification();
    }

    /**
     * Runs on the main thread after 500 ms.
     */
    private void cancelCheckingNotificationDelayed() {
        ThreadUtils.postToMainThreadDelayed(() -> NotificationHelper.cancelCheckingNotification(),
                500);
    }

    /**
     * Reads the patch from the application and verifies otaDir/patchName on a new thread. With no
     * patch it returns and no status follows. A verifier result of 0 becomes success (1) and 2
     * becomes 11. Anything else records a diagnostic issue and becomes 10.
     */
    private void startVerifyPackage() {
        Logger.log(TAG, "start Verify Package");
        PatchInfo patchInfo = ((OTApplication) OTApplication.getContext()).getPatchFile();
        if (patchInfo == null) {
            return;
        }
        File patchFile = new File(FileManager.getOtaDir() + File.separator + patchInfo.patchName);
        verifyThread = new Thread(new PackageVerifier(patchFile, new VerifyListener() {
            @Override
            public void onProgress(int progress) {
                Logger.log(TAG, "Verify progress:%d", progress);
                onVerifyProgress(progress);
            }

            @Override
            public void onResult(int resultCode) {
                Logger.log(TAG, "Verify result:%d", resultCode);
                if (resultCode == 0) {
                    handleResult(1);
                } else if (resultCode == 2) {
                    handleResult(11);
                } else {
                    DiagnosticReporter.addIssueCount(OTApplication.getContext().getSystemService("opdiagnose"));
                    handleResult(10);
                }
            }
        }));
        verifyThread.start();
        paused = false;
    }

    /**
     * Verifies on a background thread without progress updates. Result 0 posts status 9 and
     * anything else posts 10. Status 9 falls to the default case in handleResult, so only the
     * event is posted.
     */
    public void startTaskVerifyPackage() {
        Logger.log(TAG, "start task Verify Package");
        PatchInfo patchInfo = ((OTApplication) OTApplication.getContext()).getPatchFile();
        if (patchInfo == null) {
            return;
        }
        File patchFile = new File(FileManager.getOtaDir() + File.separator + patchInfo.patchName);
        PackageVerifier verifier = new PackageVerifier(patchFile, new EmptyVerifyListener() {
            @Override
            public void onResult(int resultCode) {
                super.onResult(resultCode);
                Logger.log(TAG, "Verify result:%d", resultCode);
                if (resultCode == 0) {
                    handleResult(9);
                } else {
                    handleResult(10);
                }
            }
        });
        ThreadUtils.runOnBackgroundThread(verifier);
    }

    /**
     * Posts every status as an event before acting on it, so subscribers see it even for codes
     * with no case below.
     */
    private void handleResult(int status) {
        postStatusEvent(status);

        switch (status) {
            // Success clears needDownload off the main thread. On A/B devices it installs
            // automatically when allowed and the battery is not low, and otherwise shows an
            // install notification. Other devices get an upgrade notification. The wake lock is
            // released and state reset last.
            case 1:
                Log.d(TAG, "handleResult DownLoadEvent.SUCCESS");
                verifyingPackage = false;
                ThreadUtils.runOnBackgroundThread(() -> AppPreferences.setDefaultBoolean(OTApplication.getContext(), "needDownload", false));
                AppTrackerUtil.reportDownloadSuccess();
                if (SystemUtils.isAbUpdateSupported()) {
                    boolean shouldAutoInstall = ABUpdateUtils.isAutoUpdateAllowed() || DeviceUpdateManager.isAutomaticUpdateAllowed(OTApplication.getContext());
                    if (shouldAutoInstall && !((OTApplication) OTApplication.getContext()).isBatteryLow()) {
                        Log.d(TAG, "verify success, shouldAutoInstall");
                        cancelCheckingNotificationDelayed();
                        ABUpdateManager.getInstance(OTApplication.getContext()).setIsLocalUpdate(false);
                        ABUpdateUtils.installPendingUpdate(OTApplication.getContext(), true);
                    } else {
                        cancelCheckingNotificationDelayed();
                        NotificationHelper.showInstallNowNotification(OTApplication.getContext());
                        Log.d(TAG, "please install...");
                    }
                } else {
                    Log.d(TAG, "verify success, showNotifyUpateNewVersion");
                    NotificationHelper.showUpgradeNowNotification(OTApplication.getContext(), UpdateManager.getInstance().getNewVersionName());
                }
                releaseWakeLock();
                reset();
                break;
            // Verification runs asynchronously, and its result comes back here as 1, 10 or 11.
            case 8:
                verifyingPackage = true;
                startVerifyPackage();
                break;
            case 10:
                // verification failed
                verifyingPackage = false;
                verifyProgress = 0;
                cancelCheckingNotificationDelayed();
                releaseWakeLock();
                reset();
                break;
            // Releases the wake lock without a reset, so progress and stored thread records are
            // kept.
            case 2:
            case 3:
            case 4:
            case 5:
                verifyingPackage = false;
                cancelCheckingNotificationDelayed();
                releaseWakeLock();
                break;
            case 6:
            case 11:
                verifyingPackage = false;
                cancelCheckingNotificationDelayed();
                if (status == 6) {
                    // A stopped download continues from its notification (RESUME_DOWNLOAD); shown
                    // after the 500 ms cancels of stopDownload and of this case.
                    ThreadUtils.postToMainThreadDelayed(() -> NotificationHelper.showResumeDownloadNotification(
                            OTApplication.getContext(), UpdateManager.getInstance().getNewVersionName()), 1000);
                }
                releaseWakeLock();
                break;
            default:
                break;
        }
    }

    /**
     * Goes straight to verification, skipping the wizard check in the listener.
     */
    public void triggerVerify() {
        handleResult(8);
    }

    /**
     * Neither handleResult nor verification runs on this path.
     */
    private void startDownloadWizard() {
        Intent wizService = new Intent(OTApplication.getContext(), DownloadWizardService.class);
        wizService.putExtra("oneplus.opbackup.android.start_download.extra", true);
        OTApplication.getContext().startService(wizService);
    }

    /**
     * Releases a held lock before acquiring it, with no timeout. Exceptions are only logged.
     */
    private void acquireWakeLock() {
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock.acquire();
            } catch (Exception e) {
                Logger.log(TAG, "Exception:%s", e.getMessage());
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                Logger.log(TAG, "Exception:%s", e.getMessage());
            }
        }
    }

    /**
     * Mixes the given patch's download percent with this manager's shared verify progress.
     */
    public int getProgress(PatchInfo patchInfo) {
        if (patchInfo == null) {
            return 0;
        }
        return (int) (DownloadUtils.getProgressPercent(patchInfo) * PROGRESS_FACTOR
                + verifyProgress * (1 - PROGRESS_FACTOR));
    }

    private int getOverallProgress() {
        return (int) (getDownloadPercent() * PROGRESS_FACTOR
                + verifyProgress * (1 - PROGRESS_FACTOR));
    }

    /**
     * Falls back to the application's patch when none has been reported yet, and keeps it.
     */
    private int getDownloadPercent() {
        if (patchInfo == null) {
            patchInfo = OTApplication.getInstance().getPatchFile();
        }
        return DownloadUtils.getProgressPercent(patchInfo);
    }

    private String getRemainingTimeText() {
        return DownloadUtils.formatRemainingTime(patchInfo, getSegmentSize());
    }

    /**
     * Returns "0" when there is no patch or the downloaded size is negative. Otherwise it returns
     * downloadedSize plus endTime as a decimal string.
     */
    private String getDownloadedSizeText() {
        if (patchInfo == null) return "0";
        if (patchInfo.downloadedSize < 0) return "0";
        long downloadedSize = patchInfo.downloadedSize + patchInfo.endTime;

        return String.valueOf(downloadedSize);
    }

    /**
     * Shrinks as verification advances: with segments of 100 and verification at 40 percent, the
     * result is 60.
     */
    private long getSegmentSize() {
        if (patchInfo == null) return 0;
        long segmentSize = patchInfo.packageSize / BYTES_PER_MB / SEGMENT_COUNT;
        return segmentSize - (segmentSize * verifyProgress / 100);
    }

    /**
     * Cancels the downloader, clears verify and pause state, and empties the stored thread
     * records. The wake lock is left as it is.
     */
    public void reset() {
        Logger.log(TAG, "reset");
        if (downloadHandler != null) {
            downloadHandler.cancel();
        }
        verifyProgress = 0;
        verifyingPackage = false;
        verifyThread = null;
        paused = false;
        new ThreadInfoDao().clear();
    }

    /**
     * The request would time out after five seconds, but the callback is unregistered on the main
     * thread after two, which also releases the request.
     */
    private void requestCellNetwork() {
        Log.i(TAG, "requestNetworkForCellNetwork");
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivityManager.requestNetwork(networkRequest, networkCallback, REQUEST_NETWORK_TIMEOUT_MS);
        ThreadUtils.postToMainThreadDelayed(() -> {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }, 2000);
    }


    /**
     * Keeps the last matching network of each kind. A network must be connected, have internet
     * capability and not be roaming. One with both transports counts as wifi. A cellular match is
     * dropped when mobile data is off.
     */
    private void findNetworks() {
        wifiNetwork = null;
        cellNetwork = null;
        Network[] networks = connectivityManager.getAllNetworks();
        for (Network network : networks) {
            if (network != null) {
                boolean hasWifi = false;
                boolean hasCell = false;
                boolean hasInternet = false;
                boolean isConnected = false;
                boolean isRoaming = false;
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                NetworkInfo ni = connectivityManager.getNetworkInfo(network);
                if (nc != null) {
                    hasWifi = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    hasCell = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    hasInternet = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    // Roaming means the NOT_ROAMING capability is absent.
                    isRoaming = !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
                }
                if (ni != null) {
                    isConnected = ni.isConnected();
                }
                if (hasWifi && isConnected && hasInternet && !isRoaming) {
                    wifiNetwork = network;
                    Log.d(TAG, "getAllNetworks WifiNetwork:" + wifiNetwork.toString());
                } else if (hasCell && isConnected && hasInternet && !isRoaming) {
                    cellNetwork = network;
                    Log.d(TAG, "getAllNetworks CellNetwork:" + cellNetwork.toString());
                }
            }
        }
        if (cellNetwork != null && !NetworkUtils.isMobileDataEnabled(OTApplication.getContext())) {
            Log.w(TAG, "getAllNetworks mobile data not enabled");
            cellNetwork = null;
        }
    }

    /**
     * Only logs. The cellular request lasts only while this callback stays registered. As a field
     * initializer, it is set before the constructor runs init.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Log.d(TAG, "onAvailable network: " + network);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Log.d(TAG, "onLost network: " + network);
        }
    };
}
