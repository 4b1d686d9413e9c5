/*
 * Downloads one inclusive byte range of a patch file as a callable task, writing the bytes through
 * a TempFileWriter and reporting progress and results to a Downloader callback. download() loops
 * over attempts. Each attempt builds the URL, opens a connection (through the supplied Network
 * when there is one), sends a Range request from currentPos to endPos and streams the body to
 * disk. On failure it sleeps and retries up to MAX_RETRY_COUNT times. Other threads stop the loop
 * by setting the cancelled or networkSwitched flags, and cancel() also interrupts the thread that
 * call() recorded.
 */
package com.ixlalor.opbackup.download.task;

import android.net.Network;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.utils.AppPreferences;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.FileManager;
import com.ixlalor.opbackup.utils.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class DownloadTaskThread extends DownloadTask {
    private static final String TAG = "TaskThread";
    /**
     * Shared by every instance; each constructor pre-increments it, so the first task gets taskId
     * 1, the next 2, and so on.
     */
    private static int instanceCount;
    /**
     * Each retry sleeps one second first, so exhausting 200 retries takes at least 200 seconds
     * plus the time of the attempts.
     */
    private static final int MAX_RETRY_COUNT = 200;
    /**
     * Result codes passed to createResult; 0 is the success code used when the range is finished.
     */
    public static final int RESULT_CANCEL = 2;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_SWITCH_NETWORK = 3;
    /**
     * Put in the progress field of a failed result in place of an HTTP status, so the caller can
     * tell a certificate date failure from a bad response.
     */
    public static final int CERT_EXPIRED_CODE = 1000;
    private Downloader callback;
    /**
     * Volatile because it is set from other threads through cancel() and read between reads by the
     * worker loop.
     */
    private volatile boolean cancelled = false;
    /**
     * Next byte to request; the range is inclusive, so the download is complete once this passes
     * endPos.
     */
    private long currentPos;
    private long endPos;
    /**
     * Checked at the top of each loop pass, and it makes createResult report any non-zero result
     * as RESULT_SWITCH_NETWORK.
     */
    private volatile boolean networkSwitched = false;
    private boolean finished = false;
    private Network network;
    private int networkType;
    private int retryCount = 0;
    /**
     * Recreated at the start of every attempt at the then current offset and closed in that
     * attempt's finally block.
     */
    private TempFileWriter saveFile;
    /**
     * Its startPos tracks currentPos, so a saved record holds the offset a later run would resume
     * from.
     */
    private ThreadInfo progressRecord;
    private ThreadInfoDao progressSaver;
    private long startPos = 0;
    private PatchInfo taskInfo;
    private int taskId;
    private int threadIndex;
    /**
     * With 1 MiB reads, progress is reported after every 20 reads, which is at most 20 MiB since a
     * read may return fewer bytes.
     */
    private static final int FLUSH_INTERVAL = 20;
    private static final int BUFFER_SIZE = 1024 * 1024;
    // The pool thread running call(), so a cancel from another thread can wake it.
    private volatile Thread workerThread;

    /**
     * Records the running thread so cancel() can interrupt it; the finally clears it so a later
     * cancel cannot interrupt the pool thread while it runs other work.
     */
    @Override
    public ProgressInfo call() {
        workerThread = Thread.currentThread();
        try {
            return download();
        } finally {
            workerThread = null;
        }
    }

    /**
     * The saved progress record starts out covering the whole range [startPos, endPos].
     */
    public DownloadTaskThread(Downloader downloader, long startPos, long endPos, int threadIndex, PatchInfo patchInfo, Network network, int networkType) {
        this.taskInfo = patchInfo;
        this.currentPos = startPos;
        this.startPos = startPos;
        this.endPos = endPos;
        this.threadIndex = threadIndex;
        this.callback = downloader;
        this.progressSaver = new ThreadInfoDao();
        this.progressRecord = new ThreadInfo(threadIndex, startPos, endPos);
        this.network = network;
        this.networkType = networkType;
        this.taskId = ++instanceCount;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Only sets the flag; the success and failure paths also call it, so after any return the task
     * reads as cancelled.
     */
    public void markCancelled() {
        this.cancelled = true;
    }

    /**
     * Sets the flag before interrupting, so the woken worker sees the cancellation.
     */
    @Override
    protected void cancel() {
        Logger.warn(TAG, "TaskThread cancel task:" + this.taskId + " thread:" + this.threadIndex + " startPos: " + this.currentPos + " endPos: " + this.endPos);
        super.cancel();
        markCancelled();
        // Interrupts the downloading thread, so a retry sleep ends at once.
        Thread worker = this.workerThread;
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * The flag is set before cancel() so that the result created afterwards is reported as a
     * network switch, not a plain cancel.
     */
    protected void cancelBySwitchNetwork() {
        Log.d(TAG, "cancelBySwitchNetwork task:" + this.taskId + " thread:" + this.threadIndex);
        this.networkSwitched = true;
        cancel();
    }

    public ProgressInfo download() {
        Logger.debug(TAG, "TaskThread call task:" + this.taskId + " thread:" + this.threadIndex);
        ProgressInfo progressInfo = new ProgressInfo(this.threadIndex, 0);
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        // Every exit other than the network switch returns from inside the body; a retry uses
        // continue and comes back to this check.
        while (!this.networkSwitched) {
            // The range is already covered, for example startPos 100 with endPos 99. This path
            // returns without calling createResult, so onTaskDownloadResult is not invoked.
            if (this.currentPos > this.endPos) {
                Logger.info(TAG, "Task:" + this.taskId + " thread: " + this.threadIndex + ", skip TASK_RESULT_SUCCESS");
                markCancelled();
                this.callback.notifyProgress(this.threadIndex, this.currentPos, 0);
                return new ProgressInfo(this.threadIndex, 0);
            } else if (isCancelled()) {
                Logger.warn(TAG, "TaskThread, cancel call, task:" + this.taskId + " thread:" + this.threadIndex);
                return createResult(RESULT_CANCEL);
            } else {
                try {
                    String downloadUrl = this.taskInfo.downloadUrl;
                    // Rewrites the host only when a network was supplied and
                    // CommonUtils.isSkuChina() holds. The rewritten URL is stored back on
                    // taskInfo for later attempts.
                    if (CommonUtils.isSkuChina() && this.network != null) {
                        downloadUrl = this.taskInfo.downloadUrl.replace(SystemUtils.decodeString("aHR0cHM6Ly9vdGFmc2MuaDJvcy5jb20="), SystemUtils.decodeString("aHR0cHM6Ly9vdGFmc2MxLmgyb3MuY29t"));
                        this.taskInfo.downloadUrl = downloadUrl;
                    }
                    // The preference defaults to "http"; only the value "https" turns an http: URL
                    // into its https form.
                    String downloadType = new AppPreferences(OTApplication.getContext()).getStringOrDefault("download_type", "http");
                    if ("https".equals(downloadType) && !TextUtils.isEmpty(downloadUrl) && downloadUrl.startsWith("http:")) {
                        downloadUrl = CommonUtils.toHttpsUrl(downloadUrl);
                    }
                    // Stored back, so the log line, the next line and later attempts all use the
                    // rewritten URL.
                    this.taskInfo.downloadUrl = downloadUrl;
                    Logger.debug(TAG, "Task thread startDownload currentType:" + downloadType + " patchFile:" + this.taskInfo);
                    URL url = new URL(this.taskInfo.downloadUrl);
                    if (CommonUtils.isHttpUrl(this.taskInfo.downloadUrl)) {
                        httpURLConnection = (HttpURLConnection) url.openConnection();
                        Logger.debug(TAG, "download by http protocol");
                    } else {
                        if (this.network == null) {
                            Log.w(TAG, "task:" + this.taskId + " openConnection by url, sla network is null");
                            httpURLConnection = (HttpsURLConnection) url.openConnection();
                        } else {
                            try {
                                Log.i(TAG, "task:" + this.taskId + " open openConnection by sla network, type = " + this.networkType);
                                httpURLConnection = (HttpsURLConnection) this.network.openConnection(url);
                                // Redirects are turned off only on the connection opened through
                                // the supplied network.
                                httpURLConnection.setInstanceFollowRedirects(false);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.w(TAG, "task:" + this.taskId + " openConnection by sla occur exception, switch to by url");
                                httpURLConnection = (HttpsURLConnection) url.openConnection();
                            }
                        }
                        Logger.debug(TAG, "download by https protocol");
                    }
                    // Thirty seconds to connect and fifteen per read; a timeout throws and falls
                    // into the catch below, which leads to a retry.
                    httpURLConnection.setConnectTimeout(30000);
                    httpURLConnection.setReadTimeout(15000);
                    httpURLConnection.setRequestMethod("GET");
                    // HTTP ranges are inclusive, so currentPos 1000 and endPos 1999 request
                    // exactly 1000 bytes.
                    httpURLConnection.setRequestProperty("RANGE", "bytes=" + this.currentPos + "-" + this.endPos);
                    httpURLConnection.setRequestProperty("Content-type", "application/octet-stream");
                    try {
                        // Opened at currentPos, so the bytes of this attempt land where the
                        // previous attempt stopped.
                        this.saveFile = new TempFileWriter(this.taskInfo.patchName, this.currentPos);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.w(TAG, "new SaveItemFile failed, delete download dir and attempt again.");
                        // Deletes the download directory and tries to create the writer once more;
                        // a second failure ends this attempt through the catch below.
                        FileManager.deleteOtaDir();
                        try {
                            this.saveFile = new TempFileWriter(this.taskInfo.patchName, this.currentPos);
                        } catch (IOException retryException) {
                            retryException.printStackTrace();
                            // Fails this attempt instead of writing through the old, closed writer.
                            throw retryException;
                        }
                    }
                    // Read first: getInputStream throws on an error code such as 404.
                    int responseCode = httpURLConnection.getResponseCode();
                    Logger.debug(TAG, "#start task:" + this.taskId + " thread:" + this.threadIndex + " startPos: " + this.currentPos + " endPos: " + this.endPos + " responseCode:" + responseCode);
                    // Only 206 Partial Content is accepted. Any other status, including a 200 full
                    // response, fails the task with that status stored in the progress field.
                    if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        inputStream = httpURLConnection.getInputStream();
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int readCount = 0;
                        int read;
                        // The flags are tested before read() is called, so a cancel stops the loop
                        // before the next blocking read.
                        while (this.currentPos <= this.endPos && !this.finished && !isCancelled()
                                && (read = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            this.saveFile.write(buffer, 0, read);
                            this.currentPos += read;
                            this.progressRecord.startPos = this.currentPos;
                            readCount++;
                            // Report progress every FLUSH_INTERVAL chunks and once the range end is reached
                            if (readCount % FLUSH_INTERVAL == 0 || this.currentPos >= this.endPos) {
                                // The amount is counted from startPos, not from the start of this
                                // attempt, so it includes bytes written by earlier attempts.
                                this.callback.notifyProgress(this.threadIndex, this.startPos, this.currentPos - this.startPos);
                                saveProgress();
                            }
                        }
                        // Any end of the loop other than cancellation marks the range finished,
                        // including the stream returning -1.
                        if (!isCancelled()) {
                            Logger.debug(TAG, "#execute over task:" + this.taskId + " thread: " + this.threadIndex + ", startPos: " + this.currentPos + ", endPos: " + this.endPos);
                            this.finished = true;
                        }
                        this.callback.notifyProgress(this.threadIndex, this.startPos, this.currentPos - this.startPos);
                        saveProgress();
                    } else {
                        // The finally block still closes the writer, stream and connection before
                        // this result is returned.
                        markCancelled();
                        ProgressInfo result = createResult(RESULT_FAILED);
                        result.setProgress(responseCode);
                        return result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An expired or not yet valid certificate ends the task at once instead of
                    // retrying; other handshake errors fall through to a retry.
                    if (e instanceof SSLHandshakeException) {
                        e.printStackTrace();
                        if (isCertExpiredError(e)) {
                            markCancelled();
                            ProgressInfo result = createResult(RESULT_FAILED);
                            result.setProgress(CERT_EXPIRED_CODE);
                            return result;
                        }
                    }
                    Log.e(TAG, "download fail, Exception:" + e.toString());
                    Log.e(TAG, "download fail, task:" + this.taskId + " thread: " + this.threadIndex + ", startPos: " + this.currentPos + ", endPos: " + this.endPos + " networkType:" + this.networkType);
                    // The stream ended early, so progress is rolled back to startPos. For a range
                    // 0-999 broken at byte 600, the next attempt requests bytes 0-999 again.
                    if ((e instanceof ProtocolException) && "unexpected end of stream".equals(e.getMessage())) {
                        Log.e(TAG, "download fail, Exception:" + e.toString() + ", #Thread: " + this.threadIndex + ", reset task!!!");
                        this.currentPos = this.startPos;
                        this.progressRecord.startPos = this.currentPos;
                        this.callback.notifyProgress(this.threadIndex, this.startPos, this.currentPos - this.startPos);
                        saveProgress();
                    }
                    // Records the failure state returned once retries are used up, at the final
                    // return below.
                    if (this.retryCount >= MAX_RETRY_COUNT) {
                        progressInfo.state = RESULT_FAILED;
                    }
                } finally {
                    try {
                        if (this.saveFile != null) {
                            this.saveFile.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The outcome is decided only after the resources have been closed.
                if (this.finished) {
                    Logger.info(TAG, "Task:" + this.taskId + " thread: " + this.threadIndex + ", TASK_RESULT_SUCCESS");
                    markCancelled();
                    this.callback.notifyProgress(this.threadIndex, this.startPos, this.currentPos - this.startPos);
                    return createResult(0);
                } else if (isCancelled()) {
                    Logger.info(TAG, "Task:" + this.taskId + " thread: " + this.threadIndex + ", TASK_RESULT_CANCEL");
                    markCancelled();
                    return createResult(RESULT_CANCEL);
                } else {
                    // Reached after a failed attempt that was neither finished nor cancelled.
                    if (this.retryCount >= MAX_RETRY_COUNT) {
                        Logger.info(TAG, "Task:" + this.taskId + " thread: " + this.threadIndex + ", download fail exit");
                    } else {
                        try {
                            // An interrupt from cancel() ends this sleep early, and the task
                            // reports a failure.
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Logger.info(TAG, "InterruptedException");
                            markCancelled();
                            return createResult(RESULT_FAILED);
                        }
                        Logger.info(TAG, "thread %d download exception retry:%d", this.threadIndex, this.retryCount);
                        // The else branch is entered only while retryCount is below the limit, so
                        // this test always passes and the loop retries; the code after it runs
                        // only once retryCount has reached 200.
                        if (this.retryCount++ < MAX_RETRY_COUNT) {
                            continue;
                        }
                    }
                    // These two checks mark an empty or already passed range as finished before
                    // the final result.
                    if (this.endPos < this.currentPos && !this.finished) {
                        Logger.debug(TAG, "Task:" + this.taskId + " thread " + this.threadIndex + " startPos > endPos, not need download file !");
                        this.finished = true;
                    }
                    if (this.endPos == this.currentPos && !this.finished) {
                        Logger.debug(TAG, "Task:" + this.taskId + " thread " + this.threadIndex + " startPos = endPos, not need download file !");
                        this.finished = true;
                    }
                    markCancelled();
                    // Notifies the callback with the recorded state, which is RESULT_FAILED after
                    // the limit. The returned object is the one built before the loop and does not
                    // get the network switch code.
                    createResult(progressInfo.state);
                    return progressInfo;
                }
            }
        }
        Logger.warn(TAG, "TaskThread, cancel call by switch network, task:" + this.taskId + " thread:" + this.threadIndex);
        return createResult(RESULT_SWITCH_NETWORK);
    }

    /**
     * A network switch turns any non-zero code into RESULT_SWITCH_NETWORK, so a cancel (2) is
     * reported as 3. The callback and the returned object both get the converted code.
     */
    private ProgressInfo createResult(int result) {
        if (this.networkSwitched && result != 0) {
            result = RESULT_SWITCH_NETWORK;
        }
        ProgressInfo progressInfo = new ProgressInfo(this.threadIndex, result);
        this.callback.onTaskDownloadResult(this, result);
        return progressInfo;
    }

    /**
     * First matches the handshake message, then looks for the date errors in the printed stack
     * trace, which also lists the chained causes. Any exception during the check counts as not
     * expired.
     */
    private boolean isCertExpiredError(Throwable th) {
        try {
            if (th == null || th.getMessage() == null) {
                return false;
            }
            if (th.getMessage().contains("Chain validation failed") || th.getMessage().contains("Unacceptable certificate")) {
                th.printStackTrace();
                StringWriter stringWriter = new StringWriter();
                th.printStackTrace(new PrintWriter(stringWriter));
                String trace = stringWriter.toString();
                if (!TextUtils.isEmpty(trace)) {
                    return trace.contains("CertificateExpiredException") || trace.contains("CertificateNotYetValidException") || trace.contains("interval is out-of-date");
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "isCertExpiredError:" + e.getMessage());
            return false;
        }
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Saving runs on the callback's executor, so it is asynchronous. The lambda reads
     * progressRecord when it runs, so it may store a later offset than the one current at
     * submission.
     */
    public void saveProgress() {
        this.callback.getExecutor().execute(() -> this.progressSaver.save(this.progressRecord));
    }

    /**
     * True only when a specific network was supplied at construction.
     */
    @Override
    public boolean isAvailable() {
        return this.network != null;
    }

    @Override
    public int getIndex() {
        return this.threadIndex;
    }

    @Override
    public int getTaskId() {
        return this.taskId;
    }

    public int getNetworkType() {
        return this.networkType;
    }

    /**
     * Network type 2 is treated as Wi-Fi and 1 as cellular, as passed in by the creator of the
     * task.
     */
    public boolean isOnWifiNetwork() {
        return this.networkType == 2;
    }

    public boolean isOnCellNetwork() {
        return this.networkType == 1;
    }

    public long getStartPos() {
        return this.startPos;
    }

    /**
     * Changes only the base used for progress amounts and for the rollback after an early stream
     * end; it does not move currentPos or the saved record.
     */
    public void setStartPos(long startPos) {
        this.startPos = startPos;
    }

    public long getCurrentPos() {
        return this.currentPos;
    }

    public long getEndPos() {
        return this.endPos;
    }
}
