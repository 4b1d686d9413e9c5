/*
 * Downloads a patch package into a ".tmp" file as six byte-range segments, each fetched by its own
 * DownloadTaskThread, and renames the file once its length matches the expected size. enqueue
 * checks storage, then restores or computes the segment bounds from the segment database and
 * submits the tasks. It waits in awaitLatch until the tasks end, reports a status code to the
 * DownloadListener and tears down every callback. notifyProgress takes a segment's position and
 * sums per-segment bytes into the application's PatchInfo with a smoothed speed, while
 * onTaskDownloadResult rebalances work between networks. When SLA download is used, Wi-Fi and
 * cellular changes and three system settings are watched on the main looper, and running tasks are
 * cancelled and recreated from their current position on another network; the stopped flag gates
 * those callbacks and only enqueue clears it.
 */
package com.ixlalor.opbackup.download.task;

import android.content.Context;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.compat.DiagnosticReporter;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.utils.AppPreferences;
import com.ixlalor.opbackup.utils.FileManager;
import com.ixlalor.opbackup.utils.NetworkUtils;
import com.ixlalor.opbackup.utils.SettingUtils;
import com.ixlalor.opbackup.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载管理类
 * Downloads a patch in six byte ranges into a ".tmp" file, optionally splitting them between
 * Wi-Fi and cellular.
 */

public class Downloader extends BatchTaskManager implements DownloadHandler {

    public static final String TAG = "Downloader";

    /**
     * Speed is resampled only on every 20th progress call, and only when more than 20 ms passed
     * since the previous call.
     */
    private static final int PROGRESS_SAMPLE_COUNT = 20;
    /**
     * Headroom added to the bytes still needed before checkStorage accepts the free space.
     */
    private static final int EXTRA_SPACE_BYTES = 50 * 1024 * 1024;  // 50M
    /**
     * Timeout in milliseconds for the cellular network request.
     */
    private static final int REQUEST_TIMEOUT_MS = 5000;
    /**
     * Message kinds that networkCallback posts, delayed, to handler.
     */
    private static final int MSG_AVAILABLE = 1;
    private static final int MSG_LOST = 2;

    private Context context;

    private ConnectivityManager connectivityManager;
    /**
     * Both are set by refreshNetworks to the last connected, non-roaming, internet-capable network
     * of each transport, or null; cellNetwork is also null while mobile data is off.
     */
    private Network cellNetwork;
    private Network wifiNetwork;
    private DownloadListener listener;
    private PatchInfo downloadInfo;
    private long lastDownloadedBytes = 0;
    private long lastProgressTime = 0;
    private long progressCounter = 0;

    /**
     * useSlaDownload enables watching networks and settings; slaDownloadOn, which handleSlaChange
     * recomputes, decides whether tasks are split across Wi-Fi and cellular.
     */
    private boolean useSlaDownload = false;

    private boolean slaDownloadOn = false;
    private ExecutorService threadPool;

    /**
     * Track which registrations are live, so unregisterNetworkCallbacks unregisters only once and
     * requestCellNetwork issues at most one request.
     */
    private boolean networkCallbackRegistered = false;
    private boolean cellCallbackRegistered = false;

    private NetworkRequest anyNetworkRequest;
    private NetworkRequest cellNetworkRequest;

    private ThreadInfoDao segmentDb;

    /**
     * Per-segment start, end and downloaded byte counts, indexed by thread index 0 to 5;
     * initSegments or restoreSegments builds them before any task is created.
     */
    private long[] segmentStarts;
    private long[] segmentEnds;
    private long[] segmentDownloaded;

    /**
     * Starts true, so network and settings events that arrive before enqueue, or after it
     * finishes, are ignored.
     */
    private boolean stopped = true;

    /**
     * Runs on the main looper and re-reads the networks before each handler, so decisions use
     * current state rather than the Network passed to the callback.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == MSG_AVAILABLE) {
                refreshNetworks();
                handleNetworkAvailable();
            } else if (msg.what == MSG_LOST) {
                refreshNetworks();
                handleNetworkLost();
            }
        }
    };

    /**
     * Serves both the general listen and the cellular request; nothing runs inline except posting
     * to handler.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Log.d(TAG, "onAvailable network: " + network + " stopped:" + stopped);
            if (stopped) return;
            // Removing both kinds before posting debounces bursts, so only the last available or
            // lost event within one second is handled.
            handler.removeMessages(MSG_LOST);
            handler.removeMessages(MSG_AVAILABLE);
            handler.sendEmptyMessageDelayed(MSG_AVAILABLE, 1000);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Log.d(TAG, "onLost network: " + network + " stopped:" + stopped);
            if (stopped) return;
            handler.removeMessages(MSG_LOST);
            handler.removeMessages(MSG_AVAILABLE);
            handler.sendEmptyMessageDelayed(MSG_LOST, 1000);
        }
    };

    /**
     * All three observers deliver on handler, so settings changes are handled on the main thread
     * just like network changes.
     */
    private ContentObserver smartLinkObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handleSlaChange();
        }
    };

    private ContentObserver appsListObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handleSlaChange();
        }
    };

    private ContentObserver wifiDbsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.i(TAG, "mWifiDbsObserver onChange");
            handleSlaChange();
        }
    };

    /**
     * Sets up state only; nothing downloads until enqueue.
     */
    public Downloader(Context context, ExecutorService executorService, DownloadListener listener) {
        this.context = context;
        startWithExecutor(context, executorService, listener);
    }

    /**
     * Can be called again to replace the executor and listener; with a null executor, getExecutor
     * creates a two-thread pool on first use.
     */
    @Override
    public void startWithExecutor(Context context, ExecutorService executorService, DownloadListener listener) {
        this.context = context;
        this.threadPool = executorService;
        this.listener = listener;
        segmentDb = new ThreadInfoDao();
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The request with no added transport is used to listen for network changes in general;
        // the cellular request is used by requestCellNetwork.
        anyNetworkRequest = new NetworkRequest.Builder().build();
        cellNetworkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        refreshNetworks();
    }

    /**
     * init and start both route to startWithExecutor; init leaves the listener null, so no
     * statuses are reported.
     */
    @Override
    public void init(Context context) {
        this.context = context;
        start(this.context, null);
    }

    @Override
    public void start(Context context, DownloadListener listener) {
        startWithExecutor(context, null, listener);
    }

    /**
     * Blocks in awaitLatch until the segment tasks end, while network and settings events arrive
     * on the main looper in the meantime.
     */
    @Override
    public void enqueue(PatchInfo info, boolean useSlaDownload, boolean slaDownloadOn) {

        Logger.info(TAG, "startDownload useSlaDownload:" + useSlaDownload + " slaDownloadOn:" + slaDownloadOn);

        // checkStorage runs before the busy check; it returns false, after reporting a status,
        // when the finished file already exists or space is short.
        if (!checkStorage(info)) {
            return;
        }

        if (isDownloading()) {
            return;
        }

        // Cleared before observers and callbacks are registered, so their first events are not
        // dropped.
        stopped = false;
        this.useSlaDownload = useSlaDownload;
        this.slaDownloadOn = slaDownloadOn;
        this.downloadInfo = info;

        if (useSlaDownload) {
            // Networks are read before the tasks are built, so createTasks can choose the split.
            refreshNetworks();
            registerSmartLinkObserver();
            registerAppsListObserver();
            registerWifiDbsObserver();
        }

        // A count of six, matching the six segment tasks created below.
        latch = new CountDownLatch(6);
        final AppPreferences pre = new AppPreferences(OTApplication.getContext());
        // Resets the stored "erroe_response_code" preference to empty for this run.
        pre.putString("erroe_response_code", "");

        // Segment bounds must exist before createTasks reads segmentStarts and segmentEnds, which
        // are null until initialised.
        initProgress(info);
        prepareDownload();

        List<DownloadTask> tasks = createTasks(info, null);
        submitAll(tasks);

        // Watch network changes while SLA download is used
        if (useSlaDownload && slaDownloadOn && (cellNetwork == null || wifiNetwork == null)) {
            // With only one usable network, a cellular request is also made so a second path can
            // come up; both branches share networkCallback.
            requestCellNetwork();
            connectivityManager.registerNetworkCallback(anyNetworkRequest, networkCallback);
            networkCallbackRegistered = true;
        } else if (useSlaDownload) {
            connectivityManager.registerNetworkCallback(anyNetworkRequest, networkCallback);
            networkCallbackRegistered = true;
        }

        awaitLatch();

        // Result states: 0 renames the file and reports 8 (2 if its length is wrong), 2 reports 6,
        // 1 reports 2. Teardown below runs in every case.
        stopped = true;
        // A state other than 0, 1 or 2 sends no status.
        ProgressInfo result = checkSubTasks();
        if (result.state == 0) {
            Logger.info(TAG, "startDownload success!");
            // saveDownloadedFile itself sends status 2 on a length mismatch, so 8 is sent only
            // after the length check passes.
            if (saveDownloadedFile(info) && listener != null) {
                listener.onStatusChanged(8);
            }
        } else if (result.state == 2) {
            Logger.info(TAG, "startDownload cancel!");
            if (listener != null) {
                listener.onStatusChanged(6);
            }
        } else if (result.state == 1) {
            Logger.info(TAG, "startDownload fail!");
            if (listener != null) {
                listener.onStatusChanged(2);
            }
        }

        unregisterNetworkCallbacks();
        unregisterAppsListObserver();
        unregisterSmartLinkObserver();
        unregisterWifiDbsObserver();

        SettingUtils.setSlaDownloadingNotify(false);
    }

    private void prepareDownload() {
        clearFutures();
        moveTasksToFinished();
    }

    /**
     * Replaces every task that is not cancelled with one that resumes at its current position, on
     * the network createTasks now picks; tasks already cancelled are left alone. Each old wrapper
     * is disabled before its task is cancelled, and the new tasks are submitted before the old
     * wrappers are removed.
     */
    private void switchDownloadTasks() {
        Log.i(TAG, "switchDownloadTasks");
        List<DownloadTaskThread> cancelTasks = new ArrayList<>();
        List<ChildTask> toRemoveTasks = new ArrayList<>();
        for (ChildTask childTask : tasks) {
            DownloadTaskThread task = (DownloadTaskThread) childTask.getWrappedTask();
            if (!task.isCancelled()) {
                Log.d(TAG, "switchDownloadTasks task:" + task.getTaskId() + " thread:" + task.getIndex() + " is running, cancel");
                childTask.setEnabled(false);
                task.cancelBySwitchNetwork();
                cancelTasks.add(task);
                toRemoveTasks.add(childTask);
            } else {
                Log.w(TAG, "switchDownloadTasks task:" + task.getTaskId() + " thread:" + task.getIndex() + " is stopped, skip");
            }
        }

        // Example: with SLA on and both networks up, five cancelled tasks split as two to Wi-Fi
        // and three to cellular; otherwise they all get type 3 with no bound network.
        List<DownloadTask> toAddTasks = createTasks(downloadInfo, cancelTasks);
        submitAll(toAddTasks);
        removeTasks(toRemoveTasks);
    }

    @Override
    public void pause() {
        // Does the same teardown as stop(); both only call reset().
        Logger.info(TAG, "pauseDownload!");
        reset();
    }

    @Override
    public void stop() {
        Logger.info(TAG, "stopDownload!");
        reset();
    }

    /**
     * Shared teardown for pause and stop; setting stopped turns pending debounced network messages
     * and settings changes into no-ops.
     */
    @Override
    protected void reset() {
        super.reset();
        stopped = true;
        clearFutures();
        unregisterNetworkCallbacks();
        unregisterAppsListObserver();
        unregisterSmartLinkObserver();
        unregisterWifiDbsObserver();
        SettingUtils.setSlaDownloadingNotify(false);
    }

    @Override
    public boolean isDownloading() {
        return isLatchActive();
    }

    private boolean saveDownloadedFile(PatchInfo info) {
        // The ".tmp" file is renamed only when its length equals packageSize; otherwise an issue
        // is counted, status 2 is sent and false is returned.
        if (info == null) {
            return false;
        }
        String filePath = FileManager.getOtaDir() + File.separator + info.patchName + ".tmp";
        File f = new File(filePath);
        Logger.info(TAG, "patch.size:%d f.length():%s", info.packageSize, f.length());

        if (info.packageSize == f.length()) {
            String toFile = f.getParent() + File.separator + info.patchName;
            File to = new File(toFile);
            Log.i(TAG, "rename to file is:" + to.getAbsolutePath());
            // A missing target is created first, and the rename runs only if creation succeeded;
            // when the target exists, renameTo is tried directly. The return value reflects only
            // the length check, not whether renaming worked.
            if (!to.exists()) {
                try {
                    if (to.createNewFile() && f.renameTo(to)) {
                        Logger.info(TAG, "rename zip!");
                    }
                } catch (IOException e) {
                    Logger.info(TAG, "IOException:%s", e.toString());
                    e.printStackTrace();
                }
            } else {
                if (f.renameTo(to))
                    Logger.info(TAG, "rename zip!");
            }
            return true;
        } else {
            DiagnosticReporter.addIssueCount(OTApplication.getContext().getSystemService("opdiagnose"));
            if (listener != null) {
                listener.onStatusChanged(2);
            }
            return false;
        }
    }

    /**
     * Returns false, which ends enqueue, when the finished file already has the expected size
     * (status 8) or free space is short (status 2, then 4).
     */
    private boolean checkStorage(PatchInfo info) {
        String filePath = FileManager.getOtaDir() + File.separator + info.patchName;
        if (FileManager.isFileSizeMatch(filePath, info.packageSize)) {
            if (listener != null) {
                listener.onStatusChanged(8);
            }
            return false;
        }

        // A missing .tmp file means there is no partial data, so the saved segment records are
        // cleared and cancel() resets the progress counters before sizing.
        filePath += ".tmp";
        File tempFile = new File(filePath);
        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (segmentDb != null) {
                segmentDb.clear();
            }
            this.cancel();
            Log.i(TAG, "downloaded file not exists, create it");
        }

        long freeSdCardSpace = DownloadUtils.getAvailableStorage();
        long downloadSize = calcRemainingBytes(info.packageSize);
        // Example: a 600 MB package with 100 MB counted gives 600 - 100 + 50 = 550 MB needed.
        long needSize = info.packageSize - downloadSize + EXTRA_SPACE_BYTES;
        Logger.debug(TAG, "sd card availe storage :%s need space:%s total size:%s download size:%s extra:%s",
                SystemUtils.formatSize(freeSdCardSpace),
                SystemUtils.formatSize(needSize),
                SystemUtils.formatSize(info.packageSize),
                SystemUtils.formatSize(downloadSize),
                SystemUtils.formatSize(EXTRA_SPACE_BYTES));

        if (freeSdCardSpace < needSize) {
            Log.e(TAG, " sd card space not enough:downloadsize is:" + info.downloadedSize);
            if (listener != null) {
                listener.onStatusChanged(2);
                listener.onStatusChanged(4);
            }
            return false;
        }
        return true;
    }

    /**
     * Sums, over the saved records, how far each record's startPos lies past its segment's nominal
     * start, threadId * totalSize / 6; records at or before that start add nothing. Example: total
     * 600, threadId 2, startPos 250 gives 250 - 200 = 50. Returns 0 when there is no database or
     * no records.
     */
    private long calcRemainingBytes(long totalSize) {
        if (segmentDb == null) {
            return 0;
        }
        List<ThreadInfo> list = segmentDb.loadAll();
        if (list == null) {
            return 0;
        }
        long downloadRemaining = 0;
        long segmentSize = totalSize / 6;
        for (int i = 0; i < list.size(); i++) {
            ThreadInfo info = list.get(i);
            if (info == null) {
                continue;
            }
            long remaining = info.startPos - (info.threadId * segmentSize);
            if (remaining > 0) {
                downloadRemaining += remaining;
            }
        }
        return downloadRemaining;
    }

    private void initProgress(PatchInfo info) {
        Log.v(TAG, "initDownloadProgress");
        // An empty store means a fresh download, so the bounds are computed; otherwise they are
        // restored from the records.
        List<ThreadInfo> list = segmentDb.loadAll();
        if (list == null || list.size() == 0) {//init
            initSegments(info);
        } else {
            restoreSegments(list, info);
        }
    }

    private List<DownloadTask> createTasks(PatchInfo info, List<DownloadTaskThread> cancelTasks) {
        Log.d(TAG, "createTask");
        List<DownloadTask> toDownloadTasks = new ArrayList<>();
        // A null or empty cancel list builds all six segments from the stored bounds; otherwise
        // each cancelled task is recreated from its current position to its end, keeping its index
        // and original start.
        if (cancelTasks == null || cancelTasks.size() < 1) {
            // Segments 0 to 2 go to Wi-Fi (type 2) and 3 to 5 to cellular (type 1) only when SLA
            // is used, switched on and both networks exist; otherwise all six use type 3 with no
            // bound network.
            if (useSlaDownload && slaDownloadOn && wifiNetwork != null && cellNetwork != null) {
                for (int i = 0; i < 3; i++) {
                    DownloadTask task = new DownloadTaskThread(this, segmentStarts[i], segmentEnds[i], i, info, wifiNetwork, 2);
                    toDownloadTasks.add(task);
                    Log.i(TAG, "createTask create new wifi task:" + task.getTaskId() + " thread:" + task.getIndex());
                }
                for (int i = 3; i < 6; i++) {
                    DownloadTask task = new DownloadTaskThread(this, segmentStarts[i], segmentEnds[i], i, info, cellNetwork, 1);
                    toDownloadTasks.add(task);
                    Log.i(TAG, "createTask create new cell task:" + task.getTaskId() + " thread:" + task.getIndex());
                }
                SettingUtils.setSlaDownloadingNotify(true);
            } else {
                for (int i = 0; i < 6; i++) {
                    DownloadTask task = new DownloadTaskThread(this, segmentStarts[i], segmentEnds[i], i, info, null, 3);
                    toDownloadTasks.add(task);
                    Log.i(TAG, "createTask create new task:" + task.getTaskId() + " thread:" + task.getIndex());
                }
            }
        } else {
            int cancelTasksSize = cancelTasks.size();
            Log.d(TAG, "createTask cancelTasks size:" + cancelTasksSize);
            if (useSlaDownload && slaDownloadOn && wifiNetwork != null && cellNetwork != null) {
                // In this branch a single cancelled task moves to Wi-Fi; longer lists send the
                // first half, rounded down, to Wi-Fi and the rest to cellular.
                if (cancelTasksSize == 1) {
                    DownloadTaskThread cancelTask = cancelTasks.get(0);
                    DownloadTaskThread newTask = new DownloadTaskThread(this, cancelTask.getCurrentPos(), cancelTask.getEndPos(),
                            cancelTask.getIndex(), info, wifiNetwork, 2);
                    newTask.setStartPos(cancelTask.getStartPos());
                    toDownloadTasks.add(newTask);
                    Log.i(TAG, "createTask create new wifi task:" + newTask.getTaskId() + " thread:" + newTask.getIndex());
                } else {
                    for (int i = 0; i < cancelTasksSize / 2; i++) {
                        DownloadTaskThread cancelTask = cancelTasks.get(i);
                        DownloadTaskThread newTask = new DownloadTaskThread(this, cancelTask.getCurrentPos(), cancelTask.getEndPos(),
                                cancelTask.getIndex(), info, wifiNetwork, 2);
                        newTask.setStartPos(cancelTask.getStartPos());
                        toDownloadTasks.add(newTask);
                        Log.i(TAG, "createTask create new wifi task:" + newTask.getTaskId() + " thread:" + newTask.getIndex());
                    }
                    for (int i = cancelTasksSize / 2; i < cancelTasksSize; i++) {
                        DownloadTaskThread cancelTask = cancelTasks.get(i);
                        DownloadTaskThread newTask = new DownloadTaskThread(this, cancelTask.getCurrentPos(), cancelTask.getEndPos(),
                                cancelTask.getIndex(), info, cellNetwork, 1);
                        newTask.setStartPos(cancelTask.getStartPos());
                        toDownloadTasks.add(newTask);
                        Log.i(TAG, "createTask create new cell task:" + newTask.getTaskId() + " thread:" + newTask.getIndex());
                    }
                }
            } else {
                for (DownloadTaskThread cancelTask : cancelTasks) {
                    DownloadTaskThread newTask = new DownloadTaskThread(this, cancelTask.getCurrentPos(), cancelTask.getEndPos(),
                            cancelTask.getIndex(), info, null, 3);
                    newTask.setStartPos(cancelTask.getStartPos());
                    toDownloadTasks.add(newTask);
                    Log.i(TAG, "createTask create new task:" + newTask.getTaskId() + " thread:" + newTask.getIndex());
                }
            }
        }
        Logger.info(TAG, "current task size:%d", toDownloadTasks.size());
        return toDownloadTasks;
    }


    /**
     * Splits packageSize into six ranges of packageSize / 6 bytes, and the last range takes the
     * remainder. Example with 600 bytes: 0-100, 101-200, 201-300, 301-400, 401-500, 501-599.
     */
    private void initSegments(PatchInfo info) {
        if (info == null) {
            return;
        }

        segmentStarts = new long[6];
        segmentEnds = new long[6];
        segmentDownloaded = new long[6];

        for (int i = 0; i < 6; i++) {
            long startPos = (i * (info.packageSize / 6));
            if (i != 0) {
                startPos += 1;//有重复下载，跳过第一个字节
            }
            segmentStarts[i] = startPos;

            //最后一个线程，特殊处理
            if (i == 5) {
                segmentEnds[i] = info.packageSize - 1;
            } else {
                long endPos = (i + 1) * (info.packageSize / 6);
                segmentEnds[i] = endPos;
            }

            Logger.info(TAG, "Current seg download info: i:%d startPos:%d endPos:%d \n", i, segmentStarts[i], segmentEnds[i]);
        }
    }

    /**
     * Only records with threadId below 6 are applied, each to its own slot, and a repeated id
     * overwrites its slot and still counts. Unless exactly six usable records are seen, it falls
     * back to initSegments. Downloaded counts start at zero either way.
     */
    private void restoreSegments(List<ThreadInfo> list, PatchInfo info) {
        if (list == null || info == null || list.size() == 0) {
            return;
        }
        Logger.info(TAG, "Read database seg download info");
        segmentStarts = new long[6];
        segmentEnds = new long[6];
        segmentDownloaded = new long[6];
        int count = 0;
        for (int num = 0; num < list.size(); num++) {
            ThreadInfo tempInfo = list.get(num);
            if (tempInfo == null || tempInfo.threadId >= 6) {
                continue;
            }
            count += 1;
            segmentStarts[tempInfo.threadId] = tempInfo.startPos;
            segmentEnds[tempInfo.threadId] = tempInfo.endPos;
        }
        if (count != 6) {
            initSegments(info);
            Logger.info(TAG, "Read the database partition download info failure, reinit info");
        }
    }

    /**
     * 更新进度
     *
     * @param threadIndex   线程序号
     * @param currentPos    当前线程下载位置
     */
    public synchronized void notifyProgress(int threadIndex, long currentPos, long downloadRange) {
        // Reads the application's current PatchInfo rather than downloadInfo; a missing patch or
        // URL stops the whole download.
        PatchInfo info = ((OTApplication) OTApplication.getContext()).getPatchFile();
        if (info == null || info.downloadUrl == null) {
            Log.e(TAG, "notifyProgress patchFile is null, stopDownload");
            stop();
            return;
        }

        // Bytes done in this segment are measured from its nominal start, threadIndex *
        // packageSize / 6, plus downloadRange. Example: size 600, index 1, currentPos 150 and
        // range 0 give 50.
        long downloaded = currentPos - (threadIndex * (info.packageSize / 6));
        segmentDownloaded[threadIndex] = downloaded + downloadRange;

        long downloadedBytes = 0;
        for (int i = 0; i < segmentDownloaded.length; i++) {
            downloadedBytes += segmentDownloaded[i];
        }
        info.downloadedSize = downloadedBytes;
        // A total lower than the last one reported is ignored, so this method never reports
        // progress going backwards.
        if (info.downloadedSize >= lastDownloadedBytes) {
            long now = SystemClock.elapsedRealtime();
            long diff = now - lastProgressTime;
            // Guards the division below; returning here also leaves lastProgressTime and the
            // counters untouched.
            if (diff == 0) return;
            // Bytes per second; for example, 50,000 bytes over 250 ms gives 200,000.
            final long speed = (info.downloadedSize - lastDownloadedBytes) * 1000 / diff;

            progressCounter += 1;

            // On every 20th call the first sample seeds speed, and later samples move it a quarter
            // of the way: an old 400 and a new 800 give (1200 + 800) / 4 = 500.
            if ((progressCounter % PROGRESS_SAMPLE_COUNT == 0) && diff > PROGRESS_SAMPLE_COUNT) {
                if (info.speed == 0) info.speed = speed;
                else info.speed = (3 * info.speed + speed) / 4;
            }

            lastProgressTime = now;
            lastDownloadedBytes = info.downloadedSize;

            if (listener != null) listener.onProgressUpdated(info);
        }
    }

    /**
     * Creates a two-thread pool on first use when no executor was supplied.
     */
    public ExecutorService getExecutor() {
        if (threadPool == null)
            threadPool = Executors.newFixedThreadPool(2);
        return threadPool;
    }

    /**
     * Resets the application's patch downloadedSize and the progress baseline, so the next speed
     * sample starts fresh.
     */
    @Override
    public void cancel() {
        Logger.info(TAG, "reset!");
        ((OTApplication) OTApplication.getContext()).getPatchFile().downloadedSize = 0;
        lastDownloadedBytes = 0;
        lastProgressTime = 0;
        progressCounter = 0;
    }

    /**
     * Rebalancing runs only under SLA, only when the task reported result 0, and not while exactly
     * one Wi-Fi and one cellular task remain. A finished cellular task, with cellular still up,
     * takes over one running Wi-Fi task's remaining range, and a finished Wi-Fi task does the
     * reverse, so the network that freed up picks up work.
     */
    public void onTaskDownloadResult(DownloadTaskThread task, int result) {
        Log.v(TAG, "onTaskDownloadResult useSlaDownload:" + useSlaDownload + " slaDownloadOn:" + slaDownloadOn
                + " task:" + task.getTaskId() + " thread:" + task.getIndex() + " taskResult:" + result);

        if (!useSlaDownload) return;
        if (!slaDownloadOn) return;
        if (result != 0) return;
        if (isOneWifiOneCellDownloading()) {
            Log.w(TAG, "onTaskDownloadResult is1WifiAnd1CellTaskDownloading");
            return;
        }

        if (task.getNetworkType() == 1 && cellNetwork != null) {
            ChildTask taskFuture = findRunningWifiTask();
            if (taskFuture != null) {
                // The old wrapper is disabled before its task is cancelled and removed, the same
                // order switchDownloadTasks uses.
                taskFuture.setEnabled(false);
                DownloadTaskThread orgTask = (DownloadTaskThread) taskFuture.getWrappedTask();
                orgTask.cancelBySwitchNetwork();
                removeTask(taskFuture);
                DownloadTaskThread newTask = new DownloadTaskThread(this, orgTask.getCurrentPos(), orgTask.getEndPos(), orgTask.getIndex(), downloadInfo, cellNetwork, 1);
                Log.i(TAG, "switch to a cell Task, start:" + orgTask.getCurrentPos() + " end:" + orgTask.getEndPos());
                newTask.setStartPos(orgTask.getStartPos());
                submitTask(newTask);
            }
        }

        if (task.getNetworkType() == 2 && wifiNetwork != null) {
            ChildTask taskFuture = findRunningCellTask();
            if (taskFuture != null) {
                taskFuture.setEnabled(false);
                DownloadTaskThread orgTask = (DownloadTaskThread) taskFuture.getWrappedTask();
                orgTask.cancelBySwitchNetwork();
                removeTask(taskFuture);
                DownloadTaskThread newTask = new DownloadTaskThread(this, orgTask.getCurrentPos(), orgTask.getEndPos(), orgTask.getIndex(), downloadInfo, wifiNetwork, 2);
                Log.i(TAG, "switch to a wifi Task, start:" + orgTask.getCurrentPos() + " end:" + orgTask.getEndPos());
                newTask.setStartPos(orgTask.getStartPos());
                submitTask(newTask);
            }
        }
    }

    /**
     * Counts the tasks that are not cancelled on each network; true only for exactly one of each.
     */
    private boolean isOneWifiOneCellDownloading() {
        int wifiCount = 0;
        int cellCount = 0;
        for (ChildTask futureTask : tasks) {
            DownloadTaskThread task = (DownloadTaskThread) futureTask.getWrappedTask();
            if (!task.isCancelled() && task.isOnCellNetwork()) {
                cellCount++;
            }
            if (!task.isCancelled() && task.isOnWifiNetwork()) {
                wifiCount++;
            }
        }
        if (wifiCount == 1 && cellCount == 1) {
            return true;
        }
        return false;
    }

    /**
     * Return the first task that is not cancelled on the given network, or null.
     */
    private ChildTask findRunningCellTask() {
        for (ChildTask futureTask : tasks) {
            DownloadTaskThread task = (DownloadTaskThread) futureTask.getWrappedTask();
            if (!task.isCancelled() && task.isOnCellNetwork()) {
                return futureTask;
            }
        }
        return null;
    }

    private ChildTask findRunningWifiTask() {
        for (ChildTask futureTask : tasks) {
            DownloadTaskThread task = (DownloadTaskThread) futureTask.getWrappedTask();
            if (!task.isCancelled() && task.isOnWifiNetwork()) {
                return futureTask;
            }
        }
        return null;
    }

    /**
     * Rebuilt from scratch on each call. A network qualifies when it is connected,
     * internet-capable and not roaming. Wi-Fi is tested first, so a network with both transports
     * counts as Wi-Fi, and when several qualify the last one scanned wins.
     */
    private void refreshNetworks() {
        wifiNetwork = null;
        cellNetwork = null;

        Network[] networks = connectivityManager.getAllNetworks();

        for (Network network : networks) {
            if (network == null) {
                continue;
            }
            boolean tmpHasWifiTransport = false;
            boolean tmpHasCelTransport = false;
            boolean tmpIsConnected = false;
            boolean tmpHasInternetCapability = false;
            boolean tmpIsRoaming = false;
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkCapabilities != null) {
                tmpHasWifiTransport = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                tmpHasCelTransport = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                tmpHasInternetCapability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                tmpIsRoaming = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
            }
            if (networkInfo != null) {
                tmpIsConnected = networkInfo.isConnected();
            }

            if (tmpHasWifiTransport && tmpIsConnected && tmpHasInternetCapability && !tmpIsRoaming) {
                wifiNetwork = network;
                Log.d(TAG, "getAllNetworks WifiNetwork:" + wifiNetwork.toString());
            } else if (tmpHasCelTransport && tmpIsConnected && tmpHasInternetCapability && !tmpIsRoaming) {
                cellNetwork = network;
                Log.d(TAG, "getAllNetworks CellNetwork:" + cellNetwork.toString());
            }
        }

        // A cellular network is dropped while mobile data is off, even if it is connected.
        if (cellNetwork != null && !NetworkUtils.isMobileDataEnabled(context)) {
            Log.w(TAG, "getAllNetworks mobile data not enabled");
            cellNetwork = null;
        }
    }

    /**
     * With both networks up, work that is not all on SLA moves to the split download; with Wi-Fi
     * alone and mobile data on, cellular is requested. Separately, once either network is missing,
     * tasks that are all SLA switch back to a single channel.
     */
    private void handleNetworkAvailable() {
        Log.d(TAG, "handleOnNetworkAvailable useSlaDownload:" + useSlaDownload + " slaDownloadOn:" + slaDownloadOn + " stopped:" + stopped);
        if (stopped) {
            return;
        }
        if (useSlaDownload && slaDownloadOn) {
            if (wifiNetwork != null && cellNetwork != null) {
                if (!isAllSlaTasks()) {
                    Log.i(TAG, "handleOnNetworkAvailable switch to sla download");
                    switchDownloadTasks();
                    SettingUtils.setSlaDownloadingNotify(true);
                } else {
                    Log.w(TAG, "handleOnNetworkAvailable already is download by sla");
                }
            } else if (wifiNetwork != null && NetworkUtils.isMobileDataEnabled(context)) {
                Log.i(TAG, "network change, sla witch on and mobile data switch on, but no sla, so request cell network");
                requestCellNetwork();
            }
        }
        if (wifiNetwork == null || cellNetwork == null) {
            if (isAllSlaTasks()) {
                Log.i(TAG, "handleOnNetworkAvailable switch to single channel download");
                switchDownloadTasks();
                SettingUtils.setSlaDownloadingNotify(false);
            }
        }
    }

    private void handleNetworkLost() {
        // No network at all ends the download via stop(); cellular only pauses it. Both tear
        // down through reset(). Wi-Fi only under SLA moves the tasks back to Wi-Fi.
        Log.d(TAG, "handleOnNetworkLost useSlaDownload:" + useSlaDownload + " slaDownloadOn:" + slaDownloadOn + " stopped:" + stopped);
        if (stopped) {
            return;
        }

        if (wifiNetwork == null && cellNetwork == null) {
            Log.e(TAG, "no network now, stop download.");
            stop();
        } else if (wifiNetwork == null && cellNetwork != null) {
            Log.w(TAG, "no wifi network now, pause download.");
            pause();
        } else if (wifiNetwork != null && cellNetwork == null && useSlaDownload && slaDownloadOn) {
            if (isAllSlaTasks()) {
                Log.i(TAG, "no cell network, so switch cell tasks to wifi tasks");
                switchDownloadTasks();
                SettingUtils.setSlaDownloadingNotify(false);
            } else {
                Log.i(TAG, "no cell network, but before download is not by sla network");
            }
        }
    }

    /**
     * Settings changes recompute slaDownloadOn even when useSlaDownload is false, but they act on
     * tasks only when it is true.
     */
    private void handleSlaChange() {
        Log.d(TAG, "handleSlaDownloadChange is stopped status:" + stopped);
        if (stopped) {
            return;
        }

        boolean smartLinkEnabled = SettingUtils.isSmartLinkAggregationEnabled();
        boolean otaAppSlaDownloadOn = SettingUtils.isOpbackupInSlaAppList();
        boolean isWifiDbsEnable = SettingUtils.isWifiDbsEnabled();
        // SLA counts as on only when smart link aggregation is enabled, this app is in the SLA
        // list and Wi-Fi DBS is off.
        slaDownloadOn = smartLinkEnabled && otaAppSlaDownloadOn && !isWifiDbsEnable;

        Log.i(TAG, "handleSlaDownloadChange slaDownloadOn:" + smartLinkEnabled + " otaAppSlaDownloadOn:" + otaAppSlaDownloadOn
                + " isWifiDbsEnable:" + isWifiDbsEnable + " useSlaDownload:" + useSlaDownload);
        if (!useSlaDownload) return;

        refreshNetworks();
        // With a network missing nothing is switched; a cellular request is made only if SLA is
        // now on and mobile data is enabled.
        if (cellNetwork == null || wifiNetwork == null) {
            if (slaDownloadOn && NetworkUtils.isMobileDataEnabled(context)) {
                Log.i(TAG, "sla switch change, sla witch on and mobile data switch on, but no sla, so request cell network");
                requestCellNetwork();
            }
            return;
        }

        if (slaDownloadOn) {
            if (!isAllSlaTasks()) {
                Log.i(TAG, "sla switch change, before is not download by sla, switch to sla");
                switchDownloadTasks();
                SettingUtils.setSlaDownloadingNotify(true);
            }
        } else {
            if (isAllSlaTasks()) {
                Log.i(TAG, "sla switch change, before is download by sla, switch to single channel");
                switchDownloadTasks();
                SettingUtils.setSlaDownloadingNotify(false);
            }
        }
    }

    /**
     * True when every task that is not cancelled reports isAvailable, and also when there are no
     * tasks or all are cancelled; the tasks lock is held while scanning.
     */
    private boolean isAllSlaTasks() {
        synchronized (tasks) {
            boolean isAll = true;
            for (ChildTask childTask : tasks) {
                DownloadTaskThread task = (DownloadTaskThread) childTask.getWrappedTask();
                if (!task.isCancelled() && !task.isAvailable()) {
                    isAll = false;
                }
            }
            return isAll;
        }
    }

    private void registerSmartLinkObserver() {
        // The three observers watch named system settings without descendants; enqueue registers
        // them only when useSlaDownload is set, while every teardown unregisters them.
        Uri url = Settings.System.getUriFor("download_smart_link_aggregation");
        this.context.getContentResolver().registerContentObserver(url, false, smartLinkObserver);
    }

    private void unregisterSmartLinkObserver() {
        this.context.getContentResolver().unregisterContentObserver(smartLinkObserver);
    }

    private void registerAppsListObserver() {
        Uri url = Settings.System.getUriFor("sla_download_open_apps_list");
        this.context.getContentResolver().registerContentObserver(url, false, appsListObserver);
    }

    private void unregisterAppsListObserver() {
        this.context.getContentResolver().unregisterContentObserver(appsListObserver);
    }

    private void registerWifiDbsObserver() {
        Uri url = Settings.System.getUriFor("wifi_dbs_enable");
        this.context.getContentResolver().registerContentObserver(url, false, wifiDbsObserver);
    }

    private void unregisterWifiDbsObserver() {
        this.context.getContentResolver().unregisterContentObserver(wifiDbsObserver);
    }

    /**
     * At most one cellular request is outstanding. It shares networkCallback, so its availability
     * and loss go through the same debounce, and networkCallbackRegistered is set so teardown
     * releases it.
     */
    private void requestCellNetwork() {
        Log.i(TAG, "requestNetworkForCellNetwork, mRegisteredCellNetworkCallback: " + cellCallbackRegistered);
        if (cellCallbackRegistered) {
            return;
        }

        if (null == cellNetwork) {
            cellNetworkRequest = new NetworkRequest.Builder().addTransportType(
                    NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        }
        connectivityManager.requestNetwork(cellNetworkRequest, networkCallback, REQUEST_TIMEOUT_MS);
        networkCallbackRegistered = true;
        cellCallbackRegistered = true;
    }

    /**
     * One unregister call releases both the listen and the cellular request because they share the
     * callback object; exceptions are logged, and both flags are cleared regardless.
     */
    private void unregisterNetworkCallbacks() {
        if (networkCallbackRegistered) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            networkCallbackRegistered = false;
            cellCallbackRegistered = false;
        }
    }
}
