/*
 * Runs the system update screen: it queries the update server, turns the reply into a patch
 * description and leads the user through download, verification and install. Download events from
 * the EventBus, A/B install callbacks, broadcasts, a directory watcher and Volley replies mostly
 * post codes to one Handler, which sets the numeric state and updates the view. The constructor
 * registers every source and destroy undoes the registrations and saves the partly downloaded
 * patch info. setDownloadController must be called before a valid check reply arrives or any
 * download is started or stopped.
 */
package com.ixlalor.opbackup;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ixlalor.framework.event.EventListener;
import com.ixlalor.framework.event.EventBus;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.abupdate.ABUpdateUtils;
import com.ixlalor.opbackup.download.DownloadRequest;
import com.ixlalor.opbackup.download.NotificationHelper;
import com.ixlalor.opbackup.download.task.DownloadManager;
import com.ixlalor.opbackup.download.task.ThreadInfoDao;
import com.ixlalor.opbackup.enterprise.DeviceUpdateManager;
import com.ixlalor.opbackup.service.DownloadWizardService;
import com.ixlalor.opbackup.service.KillNotificationsService;
import com.ixlalor.opbackup.update.HeaderJsonRequest;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.update.ServerUrls;
import com.ixlalor.opbackup.update.UpdateManager;
import com.ixlalor.opbackup.update.UpdateResponseParser;
import com.ixlalor.opbackup.update.UpgradeInfo;
import com.ixlalor.opbackup.updatewizard.UpdateWizardUtils;
import com.ixlalor.opbackup.updatewizard.db.UpdateWizardDataManager;
import com.ixlalor.opbackup.utils.AppPreferences;
import com.ixlalor.opbackup.utils.AppTrackerUtil;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.DeviceInfoUtils;
import com.ixlalor.opbackup.utils.DownloadObserver;
import com.ixlalor.opbackup.utils.DownloadSettings;
import com.ixlalor.opbackup.utils.FileManager;
import com.ixlalor.opbackup.utils.NetworkUtils;
import com.ixlalor.opbackup.utils.OpLog;
import com.ixlalor.opbackup.utils.OtaFeedbackReporter;
import com.ixlalor.opbackup.utils.ReleaseNoteParser;
import com.ixlalor.opbackup.utils.SettingUtils;
import com.ixlalor.opbackup.utils.SystemUtils;
import com.ixlalor.opbackup.utils.ThreadUtils;
import com.ixlalor.opbackup.utils.codec.RequestCipher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The presenter is both the Volley success and error listener, so checkUpdate passes this twice;
 * the A/B update callbacks at the end only post handler codes, so the view work they trigger runs
 * on the handler's thread.
 */
public class CheckUpdatePresenter
        implements Response.ErrorListener,
        Response.Listener<JSONObject>,
        ABUpdateManager.UpdateStateListener,
        CheckUpdateContract.Presenter {

    /**
     * Also used as the Volley request tag, so cancelAll(TAG) drops only requests this class
     * tagged.
     */
    private static final String TAG = "CheckNewOTAPresenter";
    /**
     * Several handler cases copy msg.what into state, and handleConnectivityBroadcast compares
     * state with the literal 6, so renumbering a code changes which branches match.
     */
    private static final int MSG_NO_UPDATE = 1;
    private static final int MSG_HANDLE_NEW_VERSION = 2;
    private static final int MSG_SHOW_CHECK_FAILED = 3;
    private static final int MSG_SHOW_PROGRESS = 4;
    private static final int MSG_DOWNLOAD_SUCCESS = 5;
    private static final int MSG_DOWNLOAD_FAILED = 6;
    private static final int MSG_DOWNLOAD_STOPPED = 7;
    private static final int MSG_CLEAN_PATCH = 8;
    private static final int MSG_RESERVED_9 = 9;
    private static final int MSG_MARK_NOT_NEED_DOWNLOAD = 10;
    private static final int MSG_MARK_NOT_NEED_DOWNLOAD_SHOW = 11;
    private static final int MSG_RESERVED_12 = 12;
    private static final int MSG_NO_SPACE = 13;
    private static final int MSG_RETRY_DOWNLOAD = 14;
    private static final int MSG_DOWNLOAD_PAUSED = 15;
    private static final int MSG_CONTINUE_DOWNLOAD = 16;
    private static final int MSG_VERIFY_FAILED = 17;
    private static final int MSG_VERIFY_SUCCESS = 18;
    private static final int MSG_RESUME_FROM_PROMPT = 19;
    private static final int MSG_RETRY_AFTER_DELETE = 20;
    private static final int MSG_DELETE_PATCH = 21;
    /**
     * Static, so the count outlives one presenter; handleDownloadFailed allows four delayed
     * retries (retryCount 1 to 4) before reporting failure.
     */
    private static int retryCount = 0;
    /**
     * This class only ever sets it to false, at the end of every failure and stop and on a
     * requested pause, so each further automatic retry needs it set again from outside before the
     * next failure.
     */
    public static boolean autoRetry = false;
    /**
     * Has the same value as MSG_RESUME_FROM_PROMPT, so a message sent with it runs that case.
     */
    private static final int MSG_RESUME_DOWNLOAD = 19;
    /**
     * The A/B install codes sit at 96 to 99, apart from the download codes, and none of their
     * cases writes state.
     */
    private static final int MSG_UPDATE_ERROR = 98;
    private static final int MSG_UPDATE_PROGRESS = 99;
    private static final int MSG_UPDATE_SUCCESS_REBOOT = 97;
    private static final int MSG_FETCH_AB_STATE = 96;

    /**
     * True while the package still has to be fetched; init loads it from the "needDownload"
     * preference and each change is written back through SystemUtils.setNeedDownload;
     * resumeOrRetryDownload branches on it.
     */
    private boolean needDownload = true;
    /**
     * Prevents a second request while one is outstanding; cleared by either Volley callback or a
     * failed request build.
     */
    private boolean isChecking = false;
    /**
     * Set when a pause or failure comes from network loss, shutdown or destroy, so
     * handleDownloadFailed reports the failure at once instead of scheduling a retry.
     */
    private boolean isPauseRequested = false;
    /**
     * Snapshot of the last seen network, so the receiver only schedules handling when availability
     * or type really changed.
     */
    private boolean lastNetworkEnabled = false;
    private int lastNetworkType = 0;
    private OTApplication application;
    private Context context;
    private PatchInfo patchFile;
    private AppPreferences preferences;
    private ABUpdateManager abUpdateManager;
    private NetworkUtils networkState;
    /**
     * Created only when the app upgrader is installed, so every use checks for null.
     */
    private DownloadObserver appUpdateObserver;
    private boolean isAbUpdateObserved;
    private DownloadContract.Presenter downloadController;
    /**
     * Set on download success and cleared by any delete or modify in the download directory;
     * passed to rebootToUpdate and installPendingUpdate.
     */
    private boolean isDownloadStarted = false;
    /**
     * Set when a local A/B update fails; onStop then resets the A/B manager once and clears it.
     */
    private boolean pendingReboot = false;
    /**
     * In continueOrPauseDownload true means the next press continues and false means it pauses;
     * the connectivity handler also treats true like a paused download.
     */
    private boolean canControl = true;
    private CheckUpdateContract.View2 view;
    private long lastCheckTime;
    private UpgradeInfo upgradeInfo;
    /**
     * Holds the code of the last message that changed it: -1 before any check, 1 no update, 2 new
     * version found, 4 downloading, 5 downloaded, 6 download failed, 15 paused, 17 verification
     * failed. onDownloadButtonClicked, onViewResumed and the connectivity handler all branch on
     * these exact values, so a new state needs handling in each of them.
     */
    private int state = -1;
    /**
     * Writers set progress and progressText and then send a show message; the handler reads them
     * when the message is delivered, so the latest write before delivery is what appears.
     */
    private String progressText;
    private int progress;
    private DownloadDirObserver downloadDirObserver;
    /**
     * Stored in the app's private files directory through openFileOutput; persistPatchFile writes
     * it and the clean and delete cases remove it.
     */
    private static final String PATCH_FILE_NAME = "patch.obj";
    private static final int UNUSED_DELAY_MS = 2000;
    /**
     * Compared with the stored "erroe_response_code" preference in onDownloadFailed.
     */
    private static final String ERROR_CODE_TIME_INCORRECT = "[1000]";
    /**
     * Built without a Looper argument, so it binds to the thread that constructs the presenter;
     * that thread must have a Looper, and every view call made here runs on it.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NO_UPDATE:
                    state = MSG_NO_UPDATE;
                    view.showNoUpdateView();
                    break;
                case MSG_HANDLE_NEW_VERSION:
                    state = MSG_HANDLE_NEW_VERSION;
                    handleHasNewVersion();
                    // Root takes precedence over an unlocked bootloader, so at most one warning
                    // dialog follows the new-version view.
                    if (SystemUtils.isRooted()) {
                        view.showMessageDialog(context.getString(R.string.ota_root_detected_alert));
                    } else if (SystemUtils.isOemUnlockEnabled(context)) {
                        view.showMessageDialog(context.getString(R.string.ota_oem_unlock_detected_alert));
                    }
                    break;
                case MSG_SHOW_PROGRESS:
                    state = MSG_SHOW_PROGRESS;
                    view.updateDownloadProgress(progress, progressText);
                    break;
                // state is not set here; it becomes 6 only when handleDownloadFailed reaches
                // onDownloadFailed, so while a retry is queued the previous state stays.
                case MSG_DOWNLOAD_FAILED:
                    Log.d(TAG, "DOWNLOADED_FAIL");
                    handleDownloadFailed();
                    break;
                case MSG_DOWNLOAD_STOPPED:
                    Logger.log(TAG, "DOWNLOADED_STOP");
                    // handleDownloadStop overwrites this with MSG_DOWNLOAD_PAUSED straight away.
                    state = MSG_DOWNLOAD_STOPPED;
                    handleDownloadStop();
                    break;
                case MSG_DOWNLOAD_SUCCESS:
                    state = MSG_DOWNLOAD_SUCCESS;
                    handleDownloadSuccess();
                    break;
                case MSG_SHOW_CHECK_FAILED:
                    view.showCheckFailedView();
                    break;
                case MSG_CLEAN_PATCH:
                    state = MSG_CLEAN_PATCH;
                    // The saved partial patch info is removed before rebootToUpdate, since the
                    // package is complete.
                    context.deleteFile(PATCH_FILE_NAME);
                    SystemUtils.rebootToUpdate(context, isDownloadStarted);
                    break;
                case MSG_MARK_NOT_NEED_DOWNLOAD:
                    state = MSG_MARK_NOT_NEED_DOWNLOAD;
                    needDownload = false;
                    SystemUtils.setNeedDownload(context, needDownload);
                    break;
                case MSG_MARK_NOT_NEED_DOWNLOAD_SHOW:
                    state = MSG_MARK_NOT_NEED_DOWNLOAD_SHOW;
                    needDownload = false;
                    SystemUtils.setNeedDownload(context, needDownload);
                    view.showReadyToUpgradeView();
                    break;
                case MSG_NO_SPACE:
                    showNoSpaceView();
                    break;
                case MSG_RETRY_DOWNLOAD:
                    Log.i(TAG, "retry to download, retry count is " + retryCount);
                    // A retry only proceeds on Wi-Fi; on any other network the message is dropped
                    // and nothing schedules another one.
                    if (networkState.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                        Log.i(TAG, "retry to download, start download");
                        continueDownloadOnMobileNetwork();
                    } else {
                        Log.i(TAG, "retry to download, but wifi disconnect, so stop download");
                    }
                    break;
                case MSG_DOWNLOAD_PAUSED:
                    state = MSG_DOWNLOAD_PAUSED;
                    handleDownloadPause();
                    break;
                case MSG_CONTINUE_DOWNLOAD:
                    continueDownload();
                    break;
                case MSG_VERIFY_FAILED:
                    needDownload = true;
                    state = MSG_VERIFY_FAILED;
                    view.showVerifyFailedView();
                    break;
                case MSG_VERIFY_SUCCESS:
                    view.showVerifiedView();
                    break;
                case MSG_DELETE_PATCH:
                    state = MSG_DELETE_PATCH;
                    context.deleteFile(PATCH_FILE_NAME);
                    break;
                case MSG_RESUME_FROM_PROMPT:
                    resumeDownloadFromPrompt();
                    break;
                case MSG_RETRY_AFTER_DELETE:
                    // Posted by the retryDownload worker once the package files are deleted, so
                    // the view and download restart happen on the handler's thread.
                    resumeDownloadState();
                    resumeOrRetryDownload();
                    break;
                case MSG_UPDATE_ERROR:
                    ABUpdateManager mgr = ABUpdateManager.getInstance(context);
                    // A local update failure wins over the retry check, and an exhausted retry
                    // wins over the plain failed view; fetchAbUpdateState uses the same order.
                    if (mgr.isLocalUpdate()) {
                        showLocalUpdateFailed();
                    } else if (!mgr.canRetry()) {
                        showRetryFailedView();
                    } else {
                        showFailedView();
                    }
                    break;
                case MSG_UPDATE_PROGRESS:
                    view.updateInstallProgress(progress, progressText);
                    break;
                case MSG_UPDATE_SUCCESS_REBOOT:
                    view.showInstallCompletedView(getUpdateLogList());
                    break;
                case MSG_FETCH_AB_STATE:
                    fetchAbUpdateState();
                    break;
                // The DownloadObserver built in init receives this handler, so anything it posts
                // arrives here as well.
                case DownloadObserver.MSG_CHANGED:
                    onAbUpdateStateChanged();
                    break;
            }
        }
    };

    @Override
    public void onResponse(JSONObject response) {
        onResponseData(response);
    }

    /**
     * init registers receivers, observers and a service binding, so destroy must be called to
     * release them.
     */
    public CheckUpdatePresenter(OTApplication app, CheckUpdateContract.View2 view) {
        this.application = app;
        context = app.getApplicationContext();
        this.view = view;
        init();
    }

    /**
     * needDownload and the network snapshot are read before the receiver is registered;
     * CONNECTIVITY_ACTION and ACTION_BATTERY_CHANGED are sticky, so registering delivers their
     * last values at once, and the fresh snapshot keeps that first connectivity delivery from
     * scheduling anything unless the network changed in between.
     */
    private void init() {
        Log.i(TAG, "init");

        preferences = new AppPreferences(context);

        // The field stays null without A/B support; later uses check isAbUpdateSupported first.
        if (SystemUtils.isAbUpdateSupported()) {
            abUpdateManager = ABUpdateManager.getInstance(context);
            abUpdateManager.addUpdateStateListener(this);
        }

        EventBus.getInstance().register(DownloadRequest.class, downloadEventListener);

        networkState = new NetworkUtils(context);

        if (SystemUtils.isAppUpgraderInstalled(context)) {
            Log.w(TAG, "register mAppUpdateObserver");
            appUpdateObserver = new DownloadObserver(context.getContentResolver(), messageHandler);
            appUpdateObserver.register();
        }

        needDownload = preferences.getBooleanOrDefault("needDownload", true);
        lastNetworkEnabled = networkState.isNetworkAvailable();
        lastNetworkType = networkState.getNetworkType();
        registerConnectivityReceiver();

        // Appending "" turns the directory value into the String path FileObserver needs.
        downloadDirObserver = new DownloadDirObserver(FileManager.getOtaDir() + "");
        downloadDirObserver.startWatching();

        // BIND_AUTO_CREATE creates the service for the binding; onServiceConnected then also
        // starts it so it runs on its own.
        context.bindService(new Intent(context, KillNotificationsService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Chooses what to show on return: a busy A/B update fetches its state, a running download with
     * network shows progress, and otherwise a check runs only when no result is held yet (state -1
     * or 1); with no network and state -1 the no-network view is shown. For example, with state 5
     * and nothing downloading, nothing is redrawn.
     */
    @Override
    public void onViewResumed() {
        NotificationHelper.cancelCheckingNotification();
        NotificationHelper.cancelNotificationById(R.string.str_abupdate_install_update);
        // The short-circuit keeps abUpdateManager, which is null without A/B support, from being
        // dereferenced.
        boolean isAbUpdating = SystemUtils.isAbUpdateSupported() && !abUpdateManager.isIdle();
        if (isAbUpdating) {
            Logger.log(TAG, "onResume is abUpdating");
            messageHandler.sendEmptyMessage(MSG_FETCH_AB_STATE);
        }
        boolean isDownloading = DownloadManager.getInstance().isDownloading()
                || DownloadWizardService.isWizardDownloading;
        Logger.log(TAG, "onResume isDownloading:" + isDownloading);
        if (isDownloading || isAbUpdating) {
            // Reloads the patch from the cached server response so sizes and release notes are
            // available again after the screen was recreated.
            upgradeInfo = UpdateManager.getInstance().getResponse();
            if (upgradeInfo != null && upgradeInfo.patchFile != null) {
                Log.d(TAG, "onResume init patchFile");
                patchFile = upgradeInfo.patchFile;
            }
        }

        if (isDownloading && networkState.isNetworkAvailable()) {
            // A running download means the next button press pauses it.
            canControl = false;
            state = MSG_SHOW_PROGRESS;
            view.showDownloadingView();
            messageHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            view.showUpdateLogs(getUpdateLogList());
            view.playBackgroundAnimation();
        }

        if (isAbUpdating && abUpdateManager.isLocalUpdate()) {
            Log.d(TAG, "onResume, local update in progress");
            view.showUpdateLogs(null);
        } else if (!isDownloading && !isAbUpdating) {
            // Only "never checked" and "no update" trigger a new check; other states keep the
            // screen they already reached.
            boolean needCheck = state == -1 || state == MSG_NO_UPDATE;
            boolean isNetworkAvailable = networkState.isNetworkAvailable();
            if (needCheck && isNetworkAvailable) {
                checkNewOtaVersionAndUpdateUi();
            } else if (!isNetworkAvailable && state == -1) {
                Log.d(TAG, "onResume showNoNewOTAVersionView");
                view.showNoNetworkView();
            }
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        // pendingReboot is set by showLocalUpdateFailed, so a failed local install is reset once
        // when the screen stops.
        if (pendingReboot) {
            ABUpdateManager.getInstance(context).reset();
            progress = 0;
            pendingReboot = false;
        }
    }

    @Override
    public void destroy() {
        Log.d(TAG, "onDestroy");
        // Saves the state under pref_last_exit_state and the partial patch info, and sets
        // isPauseRequested so a failure still reported during teardown is not retried.
        if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
        }
        preferences.putInt("pref_last_exit_state", state);
        persistPatchFile();
        isPauseRequested = true;
        downloadDirObserver.stopWatching();
        if (appUpdateObserver != null) {
            Log.w(TAG, "unregister mAppUpdateObserver");
            appUpdateObserver.unregister();
        }
        EventBus.getInstance().unregister(DownloadRequest.class, downloadEventListener);
        downloadEventListener = null;
        if (abUpdateManager != null) {
            abUpdateManager.removeUpdateStateListener(this);
        }
        context.unbindService(serviceConnection);
        // Drops queued retries, delayed connectivity runnables and pending view updates so none
        // reach the view after destroy.
        messageHandler.removeCallbacksAndMessages(null);
        Log.d(TAG, "onDestroy end");
    }

    /**
     * Type 0 events carry progress; type 1 events carry a result code that is mostly turned into a
     * handler message.
     */
    protected EventListener<DownloadRequest> downloadEventListener = new EventListener<DownloadRequest>() {
        @Override
        public void onEvent(DownloadRequest event) {
            // While the A/B manager is busy, download events are dropped; a failed local update is
            // the exception and is reset so download events are handled again. For example isIdle
            // false, isUpdateFailed true and isLocalUpdate true makes the condition false and
            // reaches reset.
            if (SystemUtils.isAbUpdateSupported()) {
                ABUpdateManager mgr = ABUpdateManager.getInstance(context);
                if (!mgr.isIdle()) {
                    if (!mgr.isUpdateFailed() || !mgr.isLocalUpdate()) {
                        Log.d(TAG, "onEvent---->skip all events, as ab update in progress");
                        return;
                    }
                    mgr.reset();
                }
            }

            // type 0 reports progress, type 1 reports a result code
            if (event.type == 0) {
                progress = event.progress;
                // event.downloadedSize must be a decimal string. Long.parseLong throws on null or any other
                // text, and the exception leaves onEvent.
                progressText = buildDownloadProgressString(Long.parseLong(event.downloadedSize));
                messageHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                return;
            } else if (event.type == 1) {
                switch (event.code) {
                    case 1:
                        Log.d(TAG, "success");
                        // When success arrives below 100, the bar is forced to 100 with the full
                        // size (packageSize plus startTime) before the success message, so it does
                        // not stop short.
                        if (100 != event.progress) {
                            progress = 100;
                            if (patchFile != null) {
                                progressText = buildDownloadProgressString(patchFile.packageSize + patchFile.startTime);
                            }
                            view.updateDownloadProgress(progress, progressText);
                        }
                        messageHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
                        break;
                    case 2:
                        Log.d(TAG, "fail");
                        messageHandler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                        break;
                    case 3:
                        // Codes 3 and 5 are only logged; the screen keeps its current state.
                        Log.d(TAG, "fataled");
                        break;
                    case 5:
                        Log.d(TAG, "file del");
                        break;
                    case 4:
                        Log.d(TAG, "no space");
                        messageHandler.sendEmptyMessage(MSG_NO_SPACE);
                        break;
                    case 8: {
                        Log.d(TAG, "verify package");
                        // Verification has started, so canControl goes false and a later press in
                        // the pause/continue branch sends a pause.
                        markAbUpdatePending();
                        break;
                    }
                    case 9:
                        Log.d(TAG, "verify success");
                        messageHandler.sendEmptyMessage(MSG_VERIFY_SUCCESS);
                        break;
                    case 10:
                        Log.d(TAG, "verify fail");
                        messageHandler.sendEmptyMessage(MSG_VERIFY_FAILED);
                        break;
                    case 6:
                        Log.d(TAG, "stop");
                        messageHandler.sendEmptyMessage(MSG_DOWNLOAD_STOPPED);
                        break;
                    case 7:
                        Log.d(TAG, "pause");
                        messageHandler.sendEmptyMessage(MSG_DOWNLOAD_PAUSED);
                        break;
                    case 12:
                        Log.d(TAG, "RESUME");
                        messageHandler.sendEmptyMessage(MSG_RESUME_FROM_PROMPT);
                        break;
                }
            }
        }
    };

    /**
     * Only clears canControl; no message or state change goes with it.
     */
    private void markAbUpdatePending() {
        canControl = false;
    }

    /**
     * Same steps as resumeDownloadState: state 4, downloading view and a progress refresh with the
     * stored values.
     */
    private void resumeDownloadFromPrompt() {
        state = MSG_SHOW_PROGRESS;
        view.showDownloadingView();
        messageHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
    }

    /**
     * Retry bookkeeping is reset only when the pause was requested. The view must also implement
     * DownloadContract.UpdateWizardView or the cast throws ClassCastException, and stopDownload
     * needs the download controller.
     */
    private void handleDownloadPause() {
        Log.d(TAG, "handleDownloadPause");
        if (isPauseRequested) {
            retryCount = 0;
            autoRetry = false;
            isPauseRequested = false;
        }
        ((DownloadContract.UpdateWizardView) view).onWizardDownloadPaused();
        stopDownload();
    }

    /**
     * Cancels any queued retry and sets state 15 with canControl true, so the next button press
     * goes to continueOrPauseDownload and continues the download.
     */
    private void handleDownloadStop() {
        Log.i(TAG, "handleDownloadStop");
        messageHandler.removeMessages(MSG_RETRY_DOWNLOAD);
        state = MSG_DOWNLOAD_PAUSED;
        retryCount = 0;
        autoRetry = false;
        isPauseRequested = false;
        canControl = true;
        needDownload = true;
        SystemUtils.setNeedDownload(context, needDownload);
        persistPatchFile();
    }

    /**
     * A requested pause fails at once. With autoRetry set, failures 1 to 4 each queue a retry 15
     * seconds later; on the fifth, ++retryCount is 5, so the failure is reported only if no retry
     * is still queued. Without autoRetry it fails at once. Every path ends by marking the package
     * as needed and saving the partial patch info.
     */
    private void handleDownloadFailed() {
        Log.i(TAG, "handleDownloadFailed");
        if (isPauseRequested) {
            messageHandler.removeMessages(MSG_RETRY_DOWNLOAD);
            retryCount = 0;
            autoRetry = false;
            isPauseRequested = false;
            onDownloadFailed();
            return;
        }

        if (autoRetry && ++retryCount <= 4) {
            messageHandler.removeMessages(MSG_RETRY_DOWNLOAD);

            Log.i(TAG, "sendEmptyMessageDelayed RETRY_DOWNLOAD");

            messageHandler.sendEmptyMessageDelayed(MSG_RETRY_DOWNLOAD, 15000L);
        } else if (!autoRetry) {

            messageHandler.removeMessages(MSG_RETRY_DOWNLOAD);
            retryCount = 0;
            onDownloadFailed();
        } else if (!messageHandler.hasMessages(MSG_RETRY_DOWNLOAD)) {
            retryCount = 0;
            onDownloadFailed();
        }
        autoRetry = false;
        isPauseRequested = false;
        needDownload = true;
        SystemUtils.setNeedDownload(context, needDownload);
        persistPatchFile();
        // "0" reports a failed download; handleDownloadSuccess reports "1".
        OtaFeedbackReporter.getInstance(context).reportDownloadState("0");
    }

    private void showNoSpaceView() {
        view.showMessageDialog(context.getString(R.string.no_enough_space));
    }

    /**
     * Also reached from onVerify, so a verified package ends in the same finished state 5.
     */
    private void handleDownloadSuccess() {
        state = MSG_DOWNLOAD_SUCCESS;
        needDownload = false;
        isDownloadStarted = true;
        retryCount = 0;
        view.showDownloadFinishedView();
        SystemUtils.setNeedDownload(context, needDownload);
        OtaFeedbackReporter.getInstance(context).reportDownloadState("1");
    }

    /**
     * When the device policy blocks manual updates, no request is sent: the no-update view follows
     * after 200 ms and has_new_version_to_update is set to 0.
     */
    public void checkNewOtaVersionAndUpdateUi() {
        if (!DeviceUpdateManager.isUpdateAvailableForManual(context)) {
            Log.w(TAG, "checkNewOTAVersion can not update for update policy.");
            messageHandler.removeMessages(MSG_NO_UPDATE);
            messageHandler.sendEmptyMessageDelayed(MSG_NO_UPDATE, 200);
            Settings.System.putInt(context.getContentResolver(),
                    "has_new_version_to_update", 0);
        } else {
            view.showCheckingView();
            Log.d(TAG, "checkNewOTAVersionAndUpdateUI");
            checkUpdate();
        }
    }

    /**
     * Returns without any view change when the network permission is not granted.
     */
    @Override
    public void checkUpdate() {

        if (!SettingUtils.isCtaAllowed(context)) {
            Log.w(TAG, "checkNewOTAVersion Network permission not allowed");
            return;
        }

        lastCheckTime = System.currentTimeMillis();

        // No request while a download runs: the cached response supplies the patch and the
        // new-version handling runs straight away.
        if (DownloadManager.getInstance().isDownloading()) {
            upgradeInfo = UpdateManager.getInstance().getResponse();
            if (upgradeInfo != null && upgradeInfo.patchFile != null) {
                Log.i(TAG, "checkNewOTAVersion patch file downloading...");
                patchFile = upgradeInfo.patchFile;
                handleHasNewVersion();
            }
            return;
        } else {
            // Zero build versions outside OTA test mode never query the server and report no
            // update after 500 ms.
            if (SystemUtils.isZeroBuildVersion() && !SystemUtils.isOtaTestMode()) {
                Log.i(TAG, "checkNewOTAVersion isDailyVersion and not test mode");
                messageHandler.removeMessages(MSG_NO_UPDATE);
                messageHandler.sendEmptyMessageDelayed(MSG_NO_UPDATE, 500);
                Settings.System.putInt(context.getContentResolver(),
                        "has_new_version_to_update", 0);
                return;
            }

            if (isChecking) {
                view.showCheckingView();
                return;
            }

            // Set before the request is built. It is cleared in onResponseData and onErrorResponse,
            // or when the request cannot be built, and any call made in between just re-shows the
            // checking view.
            isChecking = true;
        }

        // When CommonUtils.isEnabled, the secure URI is used with the request JSON, and
        // onResponseData decrypts the reply; otherwise the plain URI gets the state JSON.
        URI queryUri = ServerUrls.queryUpdateUri;
        if (CommonUtils.isEnabled()) {
            queryUri = ServerUrls.secureQueryUpdateUri;
        }
        HeaderJsonRequest request = null;
        try {
            if (CommonUtils.isEnabled()) {
                request = new HeaderJsonRequest(queryUri.toASCIIString(),
                        CommonUtils.getAppVersion(context), SystemUtils.buildUpgradeRequestJson(context), this,
                        this);
                Log.d(TAG, "PS");
            } else {
                request = new HeaderJsonRequest(queryUri.toASCIIString(),
                        CommonUtils.getAppVersion(context), SystemUtils.buildUpgradeStateJson(context), this,
                        this);
                Log.d(TAG, "PP");
            }
            request.setTag(TAG);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "checkNewOTAVersion Could not build request", e);
            isChecking = false;
            view.showCheckFailedView();
            return;
        }

        Log.i(TAG, "checkNewOTAVersion ...");
        ((OTApplication) context.getApplicationContext())
                .getRequestQueue().cancelAll(TAG);

        ((OTApplication) context.getApplicationContext()).getRequestQueue().getCache().clear();
        ((OTApplication) context.getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * A reply counts as an update only when the patch has a non-empty newVersion and downloadUrl
     * and a packageSize above 0; a size of 0, for example, gives the no-update view after 500 ms.
     * This method never posts MSG_HANDLE_NEW_VERSION itself; in this class only onWizardChecked
     * does.
     */
    public void onResponseData(JSONObject json) {
        Log.d(TAG, "onResponse");
        DeviceUpdateManager.startUpdatePolicyTimer(context);
        isChecking = false;

        if (CommonUtils.isEnabled()) {
            try {
                // A decryption failure is treated as "no update" rather than as a failed check.
                json = RequestCipher.decrypt(json);
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.getMessage());
                messageHandler.removeMessages(MSG_NO_UPDATE);
                messageHandler.sendEmptyMessageDelayed(MSG_NO_UPDATE, 500);
                Settings.System.putInt(context.getContentResolver(),
                        "has_new_version_to_update", 0);
                return;
            }
        }

        upgradeInfo = UpdateResponseParser.parse(json);
        patchFile = upgradeInfo.patchFile;
        UpdateManager.setStrongPrompt(context.getContentResolver(), upgradeInfo.recommend);

        if (patchFile != null && !TextUtils.isEmpty(patchFile.newVersion)
                && !TextUtils.isEmpty(patchFile.downloadUrl) && patchFile.packageSize > 0) {
            Log.d(TAG, "onResponse mPatchFile.newVersionName:" + patchFile.versionName);
            UpdateManager.getInstance().setResponse(upgradeInfo);
            UpdateManager.getInstance().applyPatch(upgradeInfo);
            boolean versionChanged = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String lastCheckUpdateVersion = prefs.getString("pref_last_update_version", "");

            // A version different from pref_last_update_version is stored and the DownloadManager
            // reset, so progress saved for the older package is not reused.
            if (patchFile.newVersion != null && !patchFile.newVersion.equals(lastCheckUpdateVersion)) {
                versionChanged = true;
            }

            Logger.log(TAG, "onResponse mPatchFile.newVersion:%s lastCheckUpdateVersion:%s", patchFile.newVersion, lastCheckUpdateVersion);
            if (versionChanged) {
                Logger.log(TAG, "onResponse versionChanged");
                prefs.edit().putString("pref_last_update_version", patchFile.newVersion).apply();
                DownloadManager.getInstance().reset();
            }

            Logger.log(TAG, "onResponse mPatchFile.size:" + patchFile.packageSize + "=" + SystemUtils.formatSize(patchFile.packageSize));
            Logger.log(TAG, "Detected new ota version, checkWhetherHasUpdateWizard");
            // setDownloadController must be called before the first valid response. stopDownload
            // and continueDownloadOnMobileNetwork use the controller too and throw if it is null.
            downloadController.checkUpdateWizard();

            // While an A/B install runs, waits for reboot or can be retried, the from/to version
            // preferences are left alone so they keep describing that install.
            boolean isABUpdating = false;
            if (SystemUtils.isAbUpdateSupported()) {
                ABUpdateManager abUpdateManager = ABUpdateManager.getInstance(context);
                isABUpdating = abUpdateManager.isUpdating()
                        || abUpdateManager.isWaitingReboot()
                        || (abUpdateManager.isUpdateFailed() && abUpdateManager.canRetry());
            }
            if (!isABUpdating) {
                Log.w(TAG, "persist new info");
                preferences.putString("pref_upgrade_from_version", DeviceInfoUtils.getOtaVersion());
                preferences.putString("pref_upgrade_to_version", upgradeInfo.newVersion);
                preferences.putString("pref_upgrade_to_version_notification", getUpgradeToVersionNotification());
                preferences.putString("pref_upgrade_log", upgradeInfo.extract);
            }

            DownloadSettings.setDownloadEnabled(true);
            Settings.System.putInt(context.getContentResolver(),
                    "has_new_version_to_update", 1);
            DeviceUpdateManager.notifyPendingSystemUpdate(context,
                    System.currentTimeMillis());
        } else {
            messageHandler.removeMessages(MSG_NO_UPDATE);
            messageHandler.sendEmptyMessageDelayed(MSG_NO_UPDATE, 500);
            Settings.System.putInt(context.getContentResolver(),
                    "has_new_version_to_update", 0);
        }
    }

    /**
     * Timeouts, server errors and missing connections show the check-failed view; any other Volley
     * error shows the no-update view. Either message is posted after 500 ms with earlier copies
     * removed.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.i(TAG, "onErrorResponse:" + error.toString());
        int message = MSG_NO_UPDATE;

        if (error instanceof TimeoutError || error instanceof ServerError
                || error instanceof NoConnectionError) {
            message = MSG_SHOW_CHECK_FAILED;
        }

        isChecking = false;
        // With A/B support the message is skipped while an install runs or waits for reboot, so
        // the installing or completed view stays on screen.
        if (SystemUtils.isAbUpdateSupported()) {
            ABUpdateManager abUpdate = ABUpdateManager.getInstance(context);
            if (!SystemUtils.isAbUpdateSupported() || (!abUpdate.isUpdating() && !abUpdate.isWaitingReboot())) {
                messageHandler.removeMessages(message);
                messageHandler.sendEmptyMessageDelayed(message, 500);
            }
        } else {
            messageHandler.removeMessages(message);
            messageHandler.sendEmptyMessageDelayed(message, 500);
        }
        Settings.System.putInt(context.getContentResolver(),
                "has_new_version_to_update", 0);

        // An expired or not-yet-valid certificate points to a wrong device clock, so a toast about
        // the time is added to the normal error handling.
        if (isCertExpiredError(error)) {
            view.showLongToast(context.getResources().getString(R.string.str_time_incorrect_check_failed));
        }
    }

    @Override
    public void onWizardChecked() {
        // Removing the pending copy first makes several quick calls produce one new-version
        // handling 500 ms after the last.
        messageHandler.removeMessages(MSG_HANDLE_NEW_VERSION);
        messageHandler.sendEmptyMessageDelayed(MSG_HANDLE_NEW_VERSION, 500);
    }

    @Override
    public void onOpenedFromNotification() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_check_update_count", 0).apply();
    }

    public void onStage(int stage) {
        // A negative stage cancels the checking notification; any other value is used directly as
        // a notification id.
        if (stage < 0) {
            NotificationHelper.cancelCheckingNotification();
        } else {
            NotificationHelper.cancelNotificationById(stage);
        }
    }

    /**
     * The extra bytes go into patchFile.startTime, which every total-size display adds to
     * packageSize. For example a 1,000,000 byte package with 200,000 extra bytes shows the
     * formatted size of 1,200,000.
     */
    @Override
    public void onBytes(long bytes) {
        Log.i(TAG, "refreshUpdateWizardSize");
        if (patchFile != null) {
            patchFile.startTime = bytes;
            String size = SystemUtils.formatSize(patchFile.packageSize + patchFile.startTime);
            view.setTotalSizeText(size);
        }
    }

    @Override
    public void onVerify() {
        handleDownloadSuccess();
    }

    @Override
    public void onDownloadButtonClicked() {
        // The state picks the action: -1 or 1 checks (or shows no update when offline), 2 or 5
        // resumes or installs, 6 or 17 deletes and downloads again, and any other state toggles
        // pause and continue.
        Logger.log(TAG, "onControlBtnClicked mState:" + state);
        if (state == -1 || state == MSG_NO_UPDATE) {
            boolean networkAvailable = networkState.isNetworkAvailable();
            if (networkAvailable) {
                checkNewOtaVersionAndUpdateUi();
            } else {
                view.showNoUpdateView();
            }
        } else if (state == MSG_HANDLE_NEW_VERSION || state == MSG_DOWNLOAD_SUCCESS) {
            resumeOrRetryDownload();
        } else if (state == MSG_DOWNLOAD_FAILED || state == MSG_VERIFY_FAILED) {
            retryDownload();
        } else {
            continueOrPauseDownload();
        }
    }

    @Override
    public void installUpdate() {
        Log.d(TAG, "installWithABUpdate");
        // isBatteryLow() returns the flag the battery receiver sets when charge is below 20%.
        // Installation is refused while it is true. resumeOrRetryDownload uses the same rule.
        if (((OTApplication) OTApplication.getContext()).isBatteryLow()) {
            view.showMessageDialog(context.getString(R.string.system_battery_low));
        } else {
            // The install is marked as a server update before installPendingUpdate runs.
            ABUpdateManager.getInstance(context).setIsLocalUpdate(false);
            int result = ABUpdateUtils.installPendingUpdate(context, isDownloadStarted);
            // A result of 0 means the install started. 2 shows the system alert dialog; any other
            // non-zero value resets the download manager and shows the package-missing view with
            // state back at 2.
            if (result != 0) {
                Log.w(TAG, "No update pack found... reset UI");
                DownloadManager.getInstance().reset();
                if (result == 2) {
                    view.showSystemAlertDialog();
                } else {
                    handleAbUpdateFailedNoFile();
                }
            }
        }
    }

    /**
     * Deletion and restart happen only on Wi-Fi; on mobile data the user is asked first and with
     * no network a message is shown.
     */
    @Override
    public void retryDownload() {
        Log.w(TAG, "deletePackageAndRetry");
        boolean networkAvailable = networkState.isNetworkAvailable();
        int networkType = networkState.getNetworkType();
        if (!networkAvailable) {
            view.showMessageDialog(context.getString(R.string.system_update_no_network));
        } else if (networkAvailable && networkType != ConnectivityManager.TYPE_WIFI) {
            view.showMobileNetworkDialog();
        } else {
            Thread task = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The worker needs OTApplication.getPatchFile to return a patch; the package
                    // name drives both deletions.
                    PatchInfo patchInfo = ((OTApplication) OTApplication.getContext())
                            .getPatchFile();
                    File downloadedFile = new File(FileManager.getOtaDir()
                            + File.separator + patchInfo.patchName);
                    Logger.log(TAG, "startdeletePackageAndRetry-downloadedFile-exists:"
                            + downloadedFile.exists());
                    if (downloadedFile.exists()) {
                        downloadedFile.delete();
                    }
                    File tempFile = new File(FileManager.getOtaDir()
                            + File.separator + patchInfo.patchName + ".tmp");
                    Logger.log(TAG, "startdeletePackageAndRetry-downloadedTempFile-exists:"
                            + tempFile.exists());
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }

                    (new ThreadInfoDao()).clear();

                    messageHandler.sendEmptyMessage(MSG_RETRY_AFTER_DELETE);
                }
            });
            task.start();
        }
    }

    /**
     * Two steps: the message must mention chain validation or an unacceptable certificate, and
     * then the printed stack trace, which includes the causes, must name an expired or
     * not-yet-valid certificate. Any exception while checking gives false.
     */
    private boolean isCertExpiredError(Throwable e) {
        if (e != null && e.getMessage() != null) {
            try {
                if(e.getMessage().contains("Chain validation failed")
                        || e.getMessage().contains("Unacceptable certificate")) {
                    e.printStackTrace();
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String stackTrace = errors.toString();
                    if (!TextUtils.isEmpty(stackTrace)) {
                        return stackTrace.contains("CertificateExpiredException")
                                || stackTrace.contains("CertificateNotYetValidException")
                                || stackTrace.contains("interval is out-of-date");
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "isCertExpiredError:" + ex.getMessage());
            }
        }
        return false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
        }

        // Starting the service after binding keeps it running after unbindService in destroy.
        public void onServiceConnected(ComponentName name, IBinder service) {
            KillNotificationsService.LocalBinder binder = (KillNotificationsService.LocalBinder) service;
            KillNotificationsService boundService = binder.service;
            boundService.startService(new Intent(context, KillNotificationsService.class));
        }
    };

    /**
     * Handles three actions: network changes are compared with the snapshot and handled later,
     * shutdown saves progress and stops the download, and battery changes update the low-battery
     * flag.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean currentNetworkEnable = networkState.isNetworkAvailable();
                int currentNetworkType = networkState.getNetworkType();
                OpLog.logInfo(TAG, "currentNetworkEnable = " + currentNetworkEnable
                        + ", lastNetworkEnable = " + lastNetworkEnabled);
                OpLog.logInfo(TAG, "currentNetworkType = " + currentNetworkType
                        + ", lastNetworkType = " + lastNetworkType);
                // Only real changes are handled, and only when the network permission is granted;
                // the 1.5 second delay lets the network settle, and the lambda keeps this intent
                // for handleConnectivityBroadcast.
                if (SettingUtils.isCtaAllowed(CheckUpdatePresenter.this.context)
                        && (lastNetworkEnabled != currentNetworkEnable
                        || currentNetworkType != lastNetworkType)) {
                    // handle the change after a short delay
                    messageHandler.postDelayed(()->handleConnectivityBroadcast(intent), 1500L);
                }
                // The snapshot is updated even when nothing is scheduled, so the next broadcast is
                // compared with this one.
                lastNetworkEnabled = currentNetworkEnable;
                lastNetworkType = currentNetworkType;
                OpLog.logInfo(TAG, "lastNetworkEnable = " + lastNetworkEnabled
                        + ", lastNetworkType = " + lastNetworkType);
            } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                preferences.putInt("pref_last_exit_state", state);
                persistPatchFile();
                // Marking the pause as requested makes the failure that stopping causes skip the
                // retry path.
                isPauseRequested = true;
                DownloadManager.getInstance().stopDownload();
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int percent = CommonUtils.getPercent(level, scale);
                // Below 20 percent the flag blocks installUpdate and the install branch of
                // resumeOrRetryDownload.
                if (percent < 20) {
                    ((OTApplication) OTApplication.getContext()).setBatteryLow(true);
                } else {
                    ((OTApplication) OTApplication.getContext()).setBatteryLow(false);
                }
            }
        }
    };

    public void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    public void onProgressUpdated(int progressValue) {
        progress = progressValue;
        progressText = progress + "%";
        // A/B install progress is shown as a whole percentage, for example 42 gives "42%".
        messageHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
    }

    @Override
    public void onUpdateSuccess() {
        Log.d(TAG, "onUpdateSuccessAndNeedReboot");
        messageHandler.sendEmptyMessage(MSG_UPDATE_SUCCESS_REBOOT);
    }

    @Override
    public void onEndWithError(int errorCode) {
        Log.d(TAG, "onEndWithError errorCode:" + errorCode);
        messageHandler.sendEmptyMessage(MSG_UPDATE_ERROR);
    }

    @Override
    public void onUndefinedState(int state, int errorCode) {
        // Any undefined A/B state is shown as an install error; the parameter state hides the
        // field of the same name here.
        messageHandler.sendEmptyMessage(MSG_UPDATE_ERROR);
    }

    /**
     * With no downloaded file it shows the new-version view unless an A/B install waits for
     * reboot. With the file present and A/B idle it marks the package complete and shows either a
     * paused wizard download or full progress while verification starts; with A/B busy it shows
     * the installing view.
     */
    private void handleHasNewVersion() {
        Log.d(TAG, "handleHasNewVersion");
        if (patchFile != null) {
            Log.d(TAG, "handleHasNewVersion patchFile size:" + patchFile.packageSize + "=" + SystemUtils.formatSize(patchFile.packageSize));
            File downloadedFile = new File(FileManager.getOtaDir()
                    + File.separator + patchFile.patchName);
            if (!downloadedFile.exists()) {
                Log.d(TAG, "handleHasNewVersion file not exists:" + patchFile.patchName);
                boolean isUpdateSuccess = false;
                if (SystemUtils.isAbUpdateSupported()) {
                    isUpdateSuccess = ABUpdateManager.getInstance(context).isWaitingReboot();
                    if (isUpdateSuccess) {
                        Log.d(TAG, "handleHasNewVersion isUpdateSuccess true");
                    }
                }

                if (isUpdateSuccess) {
                    needDownload = false;
                } else {
                    needDownload = true;
                    showUpdateInfo();
                }
            } else {
                needDownload = false;

                boolean abupdating = SystemUtils.isAbUpdateSupported() && !(ABUpdateManager.getInstance(context).isIdle());
                Log.d(TAG, "handleHasNewVersion abupdating:" + abupdating);
                boolean isDownloading = DownloadManager.getInstance().isDownloading();

                Log.d(TAG, "handleHasNewVersion isDownloading:" + isDownloading);
                if (!abupdating) {
                    // On A/B devices a download still running for a complete file is stopped.
                    if (SystemUtils.isAbUpdateSupported() && isDownloading) {
                        stopDownload();
                    }

                    // Making downloadedSize equal packageSize also stops persistPatchFile from
                    // saving this patch.
                    patchFile.downloadedSize = patchFile.packageSize;

                    // Wizard data exists for the server OTA id but is not downloaded yet, so the
                    // download is not finished.
                    boolean needWizardDl = UpdateWizardDataManager.getInstance()
                            .hasEntry(UpdateWizardUtils.getServerOtaId())
                            && !UpdateWizardUtils.isDownloaded(UpdateWizardUtils.getServerOtaId());
                    if (needWizardDl) {
                        Logger.debug(TAG, "handleHasNewVersion wizard need download");
                        view.showDownloadingView();
                        if (!DownloadWizardService.isWizardDownloading) {
                            Logger.debug(TAG, "DownloadWizardService is not downloading");
                            canControl = true;
                            // The screen is put into the paused state so the next button press
                            // continues the wizard download.
                            state = MSG_DOWNLOAD_PAUSED;

                            messageHandler.removeMessages(MSG_DOWNLOAD_PAUSED);
                            messageHandler.removeMessages(MSG_CONTINUE_DOWNLOAD);
                            messageHandler
                                    .sendEmptyMessage(MSG_DOWNLOAD_PAUSED);
                            progressText = buildDownloadProgressString(patchFile.packageSize + patchFile.endTime);
                            progress = DownloadManager.getInstance().getProgress(patchFile);
                            view.updateDownloadProgress(progress, progressText);
                        } else {
                            Logger.debug(TAG, "DownloadWizardService is downloading");
                        }

                    } else {
                        Logger.debug(TAG, "handleHasNewVersion no wizard data or already downloaded");
                        progressText = buildDownloadProgressString(patchFile.packageSize + patchFile.startTime);
                        view.updateDownloadProgress(100, progressText);
                        ((DownloadContract.UpdateWizardView) view).onWizardDownloadStarted();
                        view.showUpdateLogs(getUpdateLogList());
                        view.playBackgroundAnimation();
                        // The complete package goes straight to verification, and canControl false
                        // makes a press during it send a pause.
                        DownloadManager.getInstance().startTaskVerifyPackage();
                        markAbUpdatePending();
                    }
                } else {
                    Log.d(TAG, "handleHasNewVersion showInstallingView");
                    progress = ABUpdateManager.getInstance(context).getProgress();
                    progressText = progress + "%";
                    showInstallingView();
                }
            }
        } else {
            showUpdateInfo();
        }
    }

    /**
     * Uses the release-note title, or the versionName when it has none, and shows packageSize plus
     * startTime as the size; the A/B install is also marked as not local.
     */
    private void showUpdateInfo() {
        String name = "";
        String size = "";
        if (patchFile != null) {
            name = ReleaseNoteParser.extractTitle(patchFile.extract);
            if (TextUtils.isEmpty(name)) {
                name = patchFile.versionName;
            }
            size = SystemUtils.formatSize(patchFile.packageSize + patchFile.startTime);
        }
        if (SystemUtils.isAbUpdateSupported()) {
            ABUpdateManager.getInstance(context).setIsLocalUpdate(false);
        }
        view.showNewVersionView(name, size, getUpdateLogList());
    }

    /**
     * Refreshes isAbUpdateObserved from the observer whenever it posts a change, or false when no
     * observer exists.
     */
    private void onAbUpdateStateChanged() {
        if (appUpdateObserver != null) {
            isAbUpdateObserved = appUpdateObserver.hasInstallableFiles();
        } else {
            isAbUpdateObserved = false;
        }
        noop();
    }

    /**
     * The DownloadManager stop runs on a background thread while the controller is told at once,
     * without waiting for the stop to finish.
     */
    private void stopDownload() {
        Log.i(TAG, "stopDownload");
        ThreadUtils.runOnBackgroundThread(() -> DownloadManager.getInstance().stopDownload());
        downloadController.stopDownload();
    }

    /**
     * On Wi-Fi the download starts with canControl false; on mobile data the user gets a dialog
     * and with no network a message, and both leave canControl true so another press tries again.
     */
    private void continueDownload() {
        Log.i(TAG, "continueDownload");
        boolean networkAvailable = networkState.isNetworkAvailable();
        int networkType = networkState.getNetworkType();
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            canControl = false;
            continueDownloadOnMobileNetwork();
        } else if (networkAvailable) {
            canControl = true;
            view.showMobileNetworkDialog();
        } else {
            view.showMessageDialog(context.getString(R.string.system_update_no_network));
            canControl = true;
        }
    }

    /**
     * Only a partly downloaded patch is saved; a complete one (downloadedSize equal to
     * packageSize) is skipped and FileNotFoundException is only logged.
     */
    private void persistPatchFile() {
        if (patchFile != null && patchFile.downloadedSize != patchFile.packageSize) {
            try {
                FileOutputStream fos = context.openFileOutput(PATCH_FILE_NAME, Context.MODE_PRIVATE);
                SystemUtils.writeObject(patchFile, fos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats "current of total" with total = packageSize plus startTime; gives an empty string
     * when no patch is held.
     */
    private String buildDownloadProgressString(long currentSize) {
        String text = "";
        if (patchFile != null) {
            String currentSizeText = SystemUtils.formatSize(currentSize);
            String totalSizeText = SystemUtils.formatSize(patchFile.packageSize + patchFile.startTime);
            text = context.getString(R.string.str_download_progress_text, currentSizeText, totalSizeText);
        } else {
            Log.e(TAG, "getDownloadProgressString PatchFile is null");
        }
        return text;
    }

    /**
     * State 4 and canControl false are set at once on the caller's thread; the background task
     * then reloads patchFile from the application, marks the download as user-started and starts
     * it, and the download service is launched through the controller.
     */
    @Override
    public void continueDownloadOnMobileNetwork() {
        Log.i(TAG, "startDownload");
        state = MSG_SHOW_PROGRESS;
        canControl = false;
        view.showDownloadingView();
        ThreadUtils.runOnBackgroundThread(() -> {
            patchFile = ((OTApplication) context.getApplicationContext()).getPatchFile();
            Logger.log(TAG, "startDownload:" + patchFile);
            DownloadSettings.syncMobileDataAction();
            DownloadSettings.setDownloadUserAction(true);
            DownloadManager.getInstance().startDownload(patchFile, true);
            AppTrackerUtil.sendKeyedEvent("down_way", "status", "hand");
        });
        downloadController.launchDownloadService();
    }

    /**
     * Sets state 6 so the next button press deletes and downloads again; the time toast appears
     * only when the stored response code equals "[1000]".
     */
    public void onDownloadFailed() {
        Log.d(TAG, "downloadFailed");
        state = MSG_DOWNLOAD_FAILED;
        NotificationHelper.showNotificationWithIcon(context, context.getString(R.string.download_fail_title),
                context.getString(R.string.notification_download_fail), R.drawable.ic_upgrade_failed);

        // "erroe_response_code" is the preference key as stored, so it must stay spelled this way
        // to be read.
        String errorCode = preferences.getStringOrDefault("erroe_response_code", "");
        Log.d(TAG, "errorCode:" + errorCode);
        if (!TextUtils.isEmpty(errorCode) && ERROR_CODE_TIME_INCORRECT.equals(errorCode)) {
            view.showLongToast(context.getResources().getString(R.string.str_time_incorrect_download_failed));
        }

        StringBuilder sb = new StringBuilder();
        sb.append(context
                .getResources().getString(R.string.download_fail_title));
        view.showDownloadFailedView(sb.toString());
    }

    /**
     * Must be called before any path that uses downloadController: a valid check response,
     * stopDownload or continueDownloadOnMobileNetwork.
     */
    public void setDownloadController(DownloadContract.Presenter downloadController) {
        this.downloadController = downloadController;
    }

    /**
     * Uses the NetworkInfo in the intent for the network that changed and the active network for
     * availability. For example, in state 4 a lost Wi-Fi with mobile data still active pauses the
     * download, and in state 6 a regained Wi-Fi restarts it when needDownload is true.
     */
    private void handleConnectivityBroadcast(Intent intent) {
        Log.d(TAG, "handleConnectivityBroadcast");

        int networkType = ConnectivityManager.TYPE_NONE;
        boolean isConnected = false;
        NetworkInfo networkInfo = intent
                .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null) {
            networkType = networkInfo.getType();
            isConnected = networkInfo.isConnected();
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
            if (networkState.isNetworkAvailable()) {
                Log.i(TAG, "network change, is isAvailable, state:" + state);

                // A check runs only before any result (-1) or after "no update"; A/B installs
                // running, waiting for reboot or retryable skip it.
                if (state == -1 || state == MSG_NO_UPDATE) {

                    if (SystemUtils.isAbUpdateSupported()) {
                        ABUpdateManager mgr = ABUpdateManager.getInstance(context);
                        if (mgr.isUpdating() || mgr.isWaitingReboot() || (mgr
                                .isUpdateFailed() && mgr.canRetry())) {
                            Log.d(TAG, "skip CONNECTIVITY_ACTION as ab update");
                            return;
                        }
                    }

                    // A regained network checks again unless a check is running or an A/B
                    // update is not idle.
                    if (!isChecking && (!SystemUtils.isAbUpdateSupported()
                            || abUpdateManager.isIdle())) {
                        Log.d(TAG, "startCheckUpdateTask as CONNECTIVITY_ACTION");
                        checkNewOtaVersionAndUpdateUi();
                    }
                } else if (6 == state) {
                    Log.d(TAG, "onReceive network change DOWNLOADED_FAIL == mState");
                    if (needDownload) {
                        if (networkType == ConnectivityManager.TYPE_WIFI && isConnected) {
                            continueDownloadOnMobileNetwork();
                        }
                    }
                } else if (state == MSG_SHOW_PROGRESS && networkType == ConnectivityManager.TYPE_WIFI && !isConnected) {
                    Log.d(TAG, "onReceive sendEmptyMessage DOWNLOAD_PAUSED");
                    isPauseRequested = true;
                    messageHandler
                            .sendEmptyMessage(MSG_DOWNLOAD_PAUSED);
                } else if (state == MSG_HANDLE_NEW_VERSION) {
                    String name = null;
                    if (patchFile != null) {
                        name = ReleaseNoteParser.extractTitle(patchFile.extract);
                        if (TextUtils.isEmpty(name)) {
                            name = patchFile.versionName;
                        }
                    }
                    view.showDownloadView(name);
                } else if (state == MSG_DOWNLOAD_PAUSED || canControl) {
                    Log.d(TAG, "paused showDownloadPauseView");
                    view.showDownloadPausedView();
                }
            } else {
                if (state == MSG_DOWNLOAD_PAUSED || canControl) {
                    view.showDownloadFailedView(context.getString(
                            R.string.download_fail_by_no_network));
                }
            }
        } else {
            Logger.log(TAG, "network change, is not isAvailable, state:" + state);

            // Without any network, a running download is paused and a failed one is failed again
            // without retry and stopped.
            if (state == MSG_SHOW_PROGRESS) {
                canControl = true;
                isPauseRequested = true;
                messageHandler.sendEmptyMessage(MSG_DOWNLOAD_PAUSED);
            } else if (state == MSG_DOWNLOAD_FAILED) {
                isPauseRequested = true;
                messageHandler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                DownloadManager.getInstance().stopDownload();
            } else if (state == -1 || state == 12) {
                ((OTApplication) context.getApplicationContext()).getRequestQueue().cancelAll(TAG);

                ((OTApplication) context.getApplicationContext()).getRequestQueue().getCache().clear();
            }

            boolean isLocalUpdate = false;
            if (SystemUtils.isAbUpdateSupported()) {
                isLocalUpdate = ABUpdateManager.getInstance(context).isLocalUpdate();
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                isLocalUpdate = prefs.getBoolean("pref_boot_from_local_upgrade", false);
            }

            // A paused or controllable download shows the no-network failure unless a local update
            // is in progress, where the view is left as it is.
            if ((state == MSG_DOWNLOAD_PAUSED || canControl) && !NetworkUtils.isNetworkConnected(context)) {
                OpLog.logInfo(TAG, "showDownloadFailedView : isLocalUpdate = " + isLocalUpdate);
                if (isLocalUpdate) {
                    return;
                }
                view.showDownloadFailedView(context.getString(R.string.download_fail_by_no_network));
            }
        }
    }

    /**
     * onEvent runs on FileObserver's own thread, so it only posts messages and sets a flag. A
     * deleted file whose name starts with the patch name, which also matches its .tmp file, fails
     * the running download; any delete or modify clears isDownloadStarted.
     */
    private class DownloadDirObserver extends FileObserver {
        public DownloadDirObserver(String path) {
            super(path);
        }

        @Override
        public void onEvent(int event, String path) {
            if (event == FileObserver.DELETE) {
                if (state == MSG_SHOW_PROGRESS) {
                    if (patchFile != null && path.startsWith(patchFile.patchName)) {
                        messageHandler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                    }
                }
                isDownloadStarted = false;
            } else if (event == FileObserver.MODIFY) {
                isDownloadStarted = false;
            }
        }
    }

    /**
     * Waiting for reboot shows the completed view, a failure uses the same order as the handler's
     * error case, and an update in progress shows installing with the current percentage.
     */
    private void fetchAbUpdateState() {
        Log.d(TAG, "fetchABUpdateStateAndUpdateUI");
        ABUpdateManager abUpdateManager = ABUpdateManager.getInstance(context);
        if (abUpdateManager.isWaitingReboot()) {
            Logger.log(TAG, "isUpdateSuccess");
            view.showInstallCompletedView(getUpdateLogList());
        } else if (abUpdateManager.isUpdateFailed()) {
            Logger.log(TAG, "isUpdateFailed");
            if (abUpdateManager.isLocalUpdate()) {
                showLocalUpdateFailed();
            } else if (!abUpdateManager.canRetry()) {
                showRetryFailedView();
            } else {
                showFailedView();
            }
        } else if (abUpdateManager.isUpdating()) {
            Logger.log(TAG, "isUpdating");
            if (abUpdateManager.isLocalUpdate()) {
                // For a local install the version comes from the OTA id, then the ROM version,
                // then the OTA version, whichever is first available.
                String otaId = abUpdateManager.getOtaId();
                if (!TextUtils.isEmpty(otaId)) {
                    view.setOsVersion(otaId);
                } else {
                    String romVersion = DeviceInfoUtils.getRomVersion(context);
                    if (romVersion != null) {
                        view.setOsVersion(romVersion);
                    } else {
                        view.setOsVersion(DeviceInfoUtils.getOtaVersion());
                    }
                }
            }
            progress = abUpdateManager.getProgress();
            progressText = progress + "%";
            showInstallingView();
        }
    }

    /**
     * Shows the installing view with the stored progress and the release notes.
     */
    private void showInstallingView() {
        view.showInstallingView();
        view.updateInstallProgress(progress, progressText);
        view.showUpdateLogs(getUpdateLogList());
    }

    /**
     * Returns the screen to the new-version state with progress 0 and needDownload true, so the
     * next press downloads again.
     */
    private void handleAbUpdateFailedNoFile() {
        Logger.log(TAG, "handleABUpdateFailedForFileNotExisted");
        state = MSG_HANDLE_NEW_VERSION;
        needDownload = true;
        progress = 0;
        progressText = "0.0%";
        String name = "";
        String size = "";
        if (patchFile != null) {
            name = ReleaseNoteParser.extractTitle(patchFile.extract);
            if (TextUtils.isEmpty(name)) {
                name = patchFile.versionName;
            }
            size = SystemUtils.formatSize(patchFile.packageSize + patchFile.startTime);
        }
        view.showPackageMissingView(name, size, getUpdateLogList());
    }

    /**
     * Returns null for a local A/B install; otherwise parses the patch's release notes, or the
     * saved pref_upgrade_log when no patch is held, and returns null when parsing throws
     * IOException.
     */
    private List<ReleaseNoteParser.ReleaseNoteSection> getUpdateLogList() {
        if (SystemUtils.isAbUpdateSupported() && ABUpdateManager.getInstance(context).isLocalUpdate()) {
            return null;
        }

        String extract = "";
        if (patchFile != null) {
            extract = patchFile.extract;
        } else {
            extract = preferences.getString("pref_upgrade_log");
        }

        Logger.log(TAG, "getUpdateLogList:" + extract);

        List<ReleaseNoteParser.ReleaseNoteSection> posts = null;
        try {
            posts = ReleaseNoteParser.parse(extract);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return posts;
    }

    /**
     * Resetting state to -1 makes the next resume or button press check for updates again, and
     * pendingReboot makes onStop reset the A/B manager.
     */
    private void showLocalUpdateFailed() {
        state = -1;
        pendingReboot = true;
        view.showInstallFailedNoRetryView();
    }

    private void showRetryFailedView() {
        view.showRetryFailedView();
    }

    private void showFailedView() {
        view.showInstallFailedView();
    }

    private void resumeDownloadState() {
        state = MSG_SHOW_PROGRESS;
        view.showDownloadingView();
        messageHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
    }

    private void retryWithAnotherDownloadType() {
        Logger.log(TAG, "retryWithAnotherDownloadType");
        String downloadUrl = "";
        if (patchFile != null) {
            downloadUrl = patchFile.downloadUrl;
        }
        CommonUtils.isHttpUrl(downloadUrl);
        boolean isHttps = CommonUtils.isHttpsUrl(downloadUrl);
        if (isHttps && !TextUtils.isEmpty(downloadUrl) && downloadUrl.startsWith("https:")) {
            downloadUrl = CommonUtils.toHttpUrl(downloadUrl);
            preferences.putString("download_type", "http:");
        }
        if (patchFile != null) {
            patchFile.downloadUrl = downloadUrl;
            Logger.log(TAG, "RETRY_DOWNLOAD_AFTER_DELETE patchFile:%s", patchFile.downloadUrl);
        }
    }

    /**
     * When the package is still needed, Wi-Fi starts the download and other networks ask first.
     * Otherwise a low battery blocks it, a missing file goes back to the new-version state with a
     * dialog, and an existing file either deletes the saved patch info (A/B) or cleans it up and
     * reboots into the update.
     */
    private void resumeOrRetryDownload() {
        if (needDownload) {
            boolean networkAvailable = networkState.isNetworkAvailable();
            int networkType = networkState.getNetworkType();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                continueDownloadOnMobileNetwork();
            } else if (networkAvailable) {
                view.showMobileNetworkDialog();
            } else {
                view.showMessageDialog(context
                        .getString(R.string.system_update_no_network));
            }
        } else if (((OTApplication) OTApplication.getContext()).isBatteryLow()) {
            view.showMessageDialog(context.getString(R.string.system_battery_low));
        } else {
            PatchInfo patchInfo = application.getPatchFile();
            if (patchInfo != null) {
                File downloadedFile = new File(FileManager.getOtaDir()
                        + File.separator + patchInfo.patchName);
                if (!downloadedFile.exists()) {
                    state = MSG_HANDLE_NEW_VERSION;
                    needDownload = true;
                    showUpdateInfo();
                    progress = 0;
                    progressText = buildDownloadProgressString(0);
                    DownloadManager.getInstance().reset();
                    view.showMessageDialog(context.getString(R.string.upgrade_package_not_exist));
                } else {
                    if (SystemUtils.isAbUpdateSupported()) {
                        messageHandler.sendEmptyMessage(MSG_DELETE_PATCH);
                    } else {
                        messageHandler.sendEmptyMessage(MSG_CLEAN_PATCH);
                    }
                }
            }
        }
    }

    /**
     * Toggles on canControl: true sends a continue, false sends a pause. Both pending messages are
     * removed first, so only the newest choice runs.
     */
    private void continueOrPauseDownload() {
        if (canControl) {
            canControl = false;
            messageHandler.removeMessages(MSG_DOWNLOAD_PAUSED);
            messageHandler.removeMessages(MSG_CONTINUE_DOWNLOAD);
            messageHandler.sendEmptyMessage(MSG_CONTINUE_DOWNLOAD);
            // A package already fully downloaded is reported to the tracker when continued.
            if (patchFile != null && patchFile.downloadedSize >= patchFile.packageSize) {
                Log.i(TAG, "continueOrPause sendAppTracker EVENT_DL_FEATURE_NETWORK");
                AppTrackerUtil.sendIntEvent("dl_feature_network", 1);
            }
        } else {
            canControl = true;
            messageHandler.removeMessages(MSG_DOWNLOAD_PAUSED);
            messageHandler.removeMessages(MSG_CONTINUE_DOWNLOAD);
            messageHandler.sendEmptyMessage(MSG_DOWNLOAD_PAUSED);
        }
        // Every press here turns the automatic download setting off.
        DownloadSettings.setDownloadEnabled(false);
    }

    private void noop() {

    }

    /**
     * Same title rule as showUpdateInfo, but the result is empty when no patch is held.
     */
    private String getUpgradeToVersionNotification() {
        String name = "";
        if (patchFile != null) {
            name = ReleaseNoteParser.extractTitle(patchFile.extract);
        }
        if (TextUtils.isEmpty(name) && patchFile != null) {
            name = patchFile.versionName;
        }
        return name;
    }
}
