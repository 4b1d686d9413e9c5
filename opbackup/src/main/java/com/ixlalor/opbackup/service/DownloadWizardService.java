/*
 * onStartCommand turns the two extras into either a stop flag or a download request. startDownload
 * allows one download at a time across the process and runs download on a new thread, which
 * fetches the file, verifies it, posts the outcome and stops the service. The fetch loop checks
 * the per-instance mStopRequested between reads. isWizardDownloading is the process-wide busy
 * flag, and download clears it at the end.
 */
package com.ixlalor.opbackup.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.ixlalor.framework.event.EventBus;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.download.DownloadRequest;
import com.ixlalor.opbackup.download.task.DownloadManager;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.updatewizard.UpdateWizardUtils;
import com.ixlalor.opbackup.updatewizard.db.UpdateWizardDataManager;
import com.ixlalor.opbackup.utils.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update wizard's resource zip for one OTA id into
 * {@code UpdateWizardUtils.getWizardRootDir() + getHiddenZipName(id)}, checks its MD5 against the
 * stored wizard data and marks it downloaded. Progress and result go out on the EventBus as
 * DownloadRequest type 2 (the pending OTA's wizard, read by the main screen) or 3 (another version's
 * new features, read by the new-features screen): status 4 (progress, totalSize, downloadSize,
 * speed), then status 5 with result 8 (checking), then 1 (done) or 2 (failed).
 * <p>
 * Extras: start_download true starts a download (false only launches the service), stop_download
 * true stops a running one. The OTA id is the server's (the pending OTA, whose package verification
 * waits for the wizard: its bytes count into PatchInfo.endTime and DownloadManager.triggerVerify()
 * runs when the download ends) unless EXTRA_OTA_ID names another one.
 */
public class DownloadWizardService extends Service {

    private static final String TAG = "DownloadWizardService";

    public static final String EXTRA_START_DOWNLOAD = "oneplus.opbackup.android.start_download.extra";
    public static final String EXTRA_STOP_DOWNLOAD = "oneplus.opbackup.android.stop_download.extra";
    /** The OTA id whose wizard to download; absent means the pending OTA (server id). */
    public static final String EXTRA_OTA_ID = "com.ixlalor.opbackup.extra.WIZARD_OTA_ID";

    public static final int TYPE_WIZARD = 2;
    public static final int TYPE_NEW_FEATURES = 3;
    public static final int STATUS_PROGRESS = 4;
    public static final int STATUS_RESULT = 5;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;
    public static final int RESULT_VERIFYING = 8;

    /**
     * Set under the class lock in startDownload and cleared at the end of download; being public
     * and volatile, other code can read whether a wizard download is running.
     */
    public static volatile boolean isWizardDownloading = false;

    /**
     * Volatile because onStartCommand sets it on the main thread while the download thread polls
     * it.
     */
    private volatile boolean mStopRequested = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Stop is checked first, so an intent with both extras only stops.
            if (intent.getBooleanExtra(EXTRA_STOP_DOWNLOAD, false)) {
                Logger.info(TAG, "stop download");
                mStopRequested = true;
            } else if (intent.getBooleanExtra(EXTRA_START_DOWNLOAD, false)) {
                String otaId = intent.getStringExtra(EXTRA_OTA_ID);
                // No extra means the pending OTA, whose id comes from the server; this choice
                // decides the event type and whether verification is triggered at the end.
                boolean forPendingOta = otaId == null;
                if (forPendingOta) {
                    otaId = UpdateWizardUtils.getServerOtaId();
                }
                startDownload(otaId, forPendingOta);
            }
        }
        // A killed service is not recreated, so an interrupted download does not resume by itself.
        return START_NOT_STICKY;
    }

    private void startDownload(final String otaId, final boolean forPendingOta) {
        // The check and the set happen under one lock, so two start intents cannot both launch a
        // thread; the second only logs and returns.
        synchronized (DownloadWizardService.class) {
            if (isWizardDownloading) {
                Logger.info(TAG, "already downloading");
                return;
            }
            isWizardDownloading = true;
        }
        // Cleared only after winning the slot, so a stop sent before this start does not cancel
        // it.
        mStopRequested = false;
        Logger.info(TAG, "start download otaId:%s pendingOta:%s", otaId, forPendingOta);
        new Thread(() -> download(otaId, forPendingOta), TAG).start();
    }

    private void download(String otaId, boolean forPendingOta) {
        int type = forPendingOta ? TYPE_WIZARD : TYPE_NEW_FEATURES;
        // Starts as failed; only a fetched file with a matching MD5 turns it into success, so a
        // missing url or an HTTP 404 both end as RESULT_FAILED.
        int result = RESULT_FAILED;
        UpdateWizardDataManager dataManager = UpdateWizardDataManager.getInstance();
        String url = dataManager.getSourcePath(otaId);
        File zip = new File(UpdateWizardUtils.getWizardRootDir() + UpdateWizardUtils.getHiddenZipName(otaId));
        try {
            if (TextUtils.isEmpty(url)) {
                Logger.warn(TAG, "no resource url for otaId:%s", otaId);
            } else if (fetch(url, zip, forPendingOta)) {
                postResult(type, RESULT_VERIFYING);
                if (Md5Utils.verifyMd5(dataManager.getSourceMd5(otaId), zip)) {
                    UpdateWizardUtils.setDownloaded(otaId, true);
                    result = RESULT_SUCCESS;
                } else {
                    Logger.warn(TAG, "md5 mismatch, deleting %s", zip);
                    zip.delete();
                }
            }
        } catch (IOException e) {
            Logger.warn(TAG, "download failed: %s", e.toString());
            // Any I/O error, including a non-200 response or a folder that cannot be made, removes
            // the partial file.
            zip.delete();
        }
        // The stop flag is read once, before the busy flag is cleared, so a stop sent after this
        // point does not change the outcome.
        boolean stopped = mStopRequested;
        isWizardDownloading = false;
        // A stopped download posts no result and does not trigger verification; it only deletes
        // the file.
        if (stopped) {
            Logger.info(TAG, "download stopped");
            zip.delete();
        } else {
            Logger.info(TAG, "download finished result:%d", result);
            postResult(type, result);
            // Verification of the pending OTA's package is triggered after a failed result as well
            // as a successful one.
            if (forPendingOta) {
                DownloadManager.getInstance().triggerVerify();
            }
        }
        // Ends the service once the download thread is done, whatever other intents arrived in the
        // meantime.
        stopSelf();
    }

    /** Writes url to zip; false when stopped. */
    private boolean fetch(String url, File zip, boolean forPendingOta) throws IOException {
        File dir = zip.getParentFile();
        // An existing directory passes; only a missing one that mkdirs cannot create fails.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s per read; a timeout surfaces as an IOException and ends as a
        // failed result.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // -1 when the server sends no length; progress then stays 0 and totalSize reports the
            // bytes received so far.
            long total = connection.getContentLengthLong();
            long done = 0;
            int lastProgress = -1;
            long startTime = System.currentTimeMillis();
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(zip)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before each write, so a stop is seen within one read of up to 8 KB;
                    // the partial file left behind is deleted by download.
                    if (mStopRequested) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (forPendingOta) {
                        PatchInfo patchInfo = OTApplication.getInstance().getPatchFile();
                        if (patchInfo != null) {
                            patchInfo.endTime = done;
                        }
                    }
                    // Integer percent computed in long arithmetic so done * 100 cannot overflow;
                    // for example, 3,500,000 of 10,000,000 bytes gives 35.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    // An event is posted only when the percent changes, so a known length yields
                    // at most 101 progress events; with an unknown length only the first chunk
                    // posts, at 0.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        // At least 1 ms so the speed division never divides by zero; speed is
                        // bytes per second, so 2,000,000 bytes after 4,000 ms gives 500,000.
                        long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
                        postProgress(forPendingOta ? TYPE_WIZARD : TYPE_NEW_FEATURES, progress,
                                total > 0 ? total : done, done, done * 1000 / elapsed);
                    }
                }
            }
            // A stop that arrives after the last read still makes the result false.
            return !mStopRequested;
        } finally {
            // Runs on every path, including the HTTP error throw and the early stop return.
            connection.disconnect();
        }
    }

    /**
     * Builds a new request for every event; result, code and the OTA-package fields stay at their
     * defaults.
     */
    private static void postProgress(int type, int progress, long totalSize, long downloadSize, long speed) {
        DownloadRequest request = new DownloadRequest();
        request.type = type;
        request.status = STATUS_PROGRESS;
        request.progress = progress;
        request.totalSize = totalSize;
        request.downloadSize = downloadSize;
        request.speed = speed;
        EventBus.getInstance().post(request);
    }

    /**
     * Result events leave progress and sizes at 0; subscribers tell them apart from progress
     * events by status.
     */
    private static void postResult(int type, int result) {
        DownloadRequest request = new DownloadRequest();
        request.type = type;
        request.status = STATUS_RESULT;
        request.result = result;
        EventBus.getInstance().post(request);
    }
}
