/*
 * Downloads one URL into a local file using several worker threads. startDownload reads the size
 * from a first GET, pre-sizes the file, splits it into equal blocks and starts one DownloadThread
 * per block. Each worker opens its own GET, skips to its offset and writes through its own
 * RandomAccessFile. Workers share the cancelled and errorOccured flags and the activeThreads
 * counter, and the last worker to end reports through DownloadListener. The progress getters sum
 * the workers' byte counts and can be polled while the workers run.
 */
package com.ixlalor.opbackup.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class FileDownloader {
    private static final String TAG = "FileDownloadUtil";
    public static final int MAX_THREAD_COUNT = 10;
    private static final String ACCEPT_ALL = "*/*";

    private int fileSize;
    private int blockSize;
    private DownloadThread[] threads;
    private String filePath;
    private AtomicInteger activeThreads;
    private String url;
    /**
     * Stays at 1 unless startDownload receives a count from 1 to 9, and that value then carries
     * over to later downloads on the same object.
     */
    private int threadCount = 1;
    private DownloadListener listener;
    private long startTime;
    /**
     * Default directory, ending in a slash because file paths are built by plain string
     * concatenation.
     */
    private final String baseDir = "/sdcard/Download/";
    private volatile boolean cancelled = false;
    /**
     * Set by any worker that fails, so the last one to finish reports the download as failed.
     */
    private volatile boolean errorOccured = false;

    /**
     * onProgress, onCancelled and the usual onFinished run on a worker thread, except
     * onFinished(null) for a missing size, which runs on the thread that called startDownload.
     */
    public interface DownloadListener {
        void onProgress();

        void onFinished(File apiPackage);

        void onCancelled();
    }

    public FileDownloader(DownloadListener listener) {
        this.listener = listener;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public int getFileSize() {
        return fileSize;
    }

    /**
     * Average bytes per second in whole seconds: 3500 ms elapsed counts as 3 s, and anything under
     * one second counts as 1 s so there is no division by zero. Returns 0 before any download has
     * started.
     */
    public long getDownloadSpeed() {
        if (startTime == 0) {
            return 0;
        }
        long curr = System.currentTimeMillis();
        long sec = (curr - startTime) / 1000;
        if (sec == 0) {
            sec = 1;
        }
        return getDownloadedBytes() / sec;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Sums each started worker's count and skips slots in the threads array that are not yet
     * filled.
     */
    public long getDownloadedBytes() {
        long bytes = 0;
        for (DownloadThread thread : threads) {
            if (thread != null) {
                bytes += thread.getBytesDone();
            }
        }
        return bytes;
    }

    public String[] getThreadInfo() {
        String[] result = new String[threadCount];
        for (int i = 0; i < threadCount; i++) {
            result[i] = threads[i].getName() + " " + threads[i].getBytesDone();
        }
        return result;
    }

    /**
     * Only sets a flag. Workers notice it after their next read and stop, and the last one to end
     * calls onCancelled.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Worker for one block. bytesDone is written only by this thread and read by the outer class's
     * getters.
     */
    private class DownloadThread extends Thread {
        private RandomAccessFile outputFile;
        private int bytesDone;
        private int startOffset;

        /**
         * Each worker has its own file handle, already positioned at its block start, so writes
         * from different threads never share a file pointer.
         */
        public DownloadThread(int offset) throws IOException {
            this.startOffset = offset;
            this.outputFile = new RandomAccessFile(filePath, "rw");
            this.outputFile.seek(offset);
        }

        public int getBytesDone() {
            return bytesDone;
        }

        @Override
        public void run() {
            try {
                HttpURLConnection conn = openConnection(url);
                InputStream is = conn.getInputStream();
                // openConnection sets no range header, so the server sends the whole file and the
                // bytes before this block are read and thrown away.
                skipFully(is, startOffset);

                byte[] buf = new byte[4096];
                // Loops until blockSize bytes are counted, the stream ends (read returns -1) or a
                // cancel is seen.
                while (this.bytesDone < blockSize) {
                    int num = is.read(buf);
                    if (num <= 0 || cancelled) {
                        break;
                    }
                    this.outputFile.write(buf, 0, num);
                    this.bytesDone += num;
                    if (listener != null) {
                        // Called once per chunk written, from this worker thread.
                        listener.onProgress();
                    }
                }
                outputFile.close();
                is.close();
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                errorOccured = true;
            } catch (Exception e) {
                e.printStackTrace();
                errorOccured = true;
            } finally {
                // Each thread decrements the counter exactly once. Only the thread that takes it to
                // 0 reports, and the file only if neither an error nor a cancel happened.
                if (activeThreads.decrementAndGet() == 0 && listener != null) {
                    if (!errorOccured && !cancelled) {
                        listener.onFinished(new File(filePath));
                    } else if (cancelled) {
                        listener.onCancelled();
                    } else {
                        listener.onFinished(null);
                    }
                }
            }
        }
    }

    /**
     * start downloading
     *
     * @param url      file url
     * @param dir      download directory; if dir == null then use default directory "/sdcard/Download"
     * @param threads  number of threads; if threads == null then use default
     * @param filename if filename == null then use current time as filename
     * @return true if file size > 0
     * if file size <= 0, then call listener.onFinished(null)
     * @throws IOException could throw FileNotFoundException
     */
    public boolean startDownload(@NonNull String url, @Nullable String dir,
        @Nullable Integer threads, @Nullable String filename) throws IOException {
        Log.d(TAG, "startDownload...");
        // Cleared so that a cancel or failure from an earlier download does not stop this one.
        cancelled = false;
        errorOccured = false;
        this.url = url;

        /*
         * if directories are not existed, create them.
         */
        File f = new File(baseDir);
        if (!f.exists()) {
            // The default directory is created even when another dir is given.
            f.mkdirs();
        }
        if (dir != null) {
            f = new File(dir);
            if (!f.exists()) {
                f.mkdirs();
            }
        }

        // dir is joined by plain concatenation, so it must end with a separator: dir "/sdcard/x/"
        // with filename "a.zip" gives "/sdcard/x/a.zip". A null filename uses the current time in
        // milliseconds as the name.
        this.filePath = (dir == null ? baseDir : dir) + (filename == null ? System.currentTimeMillis() : filename);
        // Counts outside 1 to 9 are ignored and the current threadCount is kept.
        if (threads != null && threads > 0 && threads < 10) {
            this.threadCount = threads;
        }
        // Set before any worker starts, so the first worker to finish cannot take the counter to 0
        // early.
        this.activeThreads = new AtomicInteger(this.threadCount);
        this.threads = new DownloadThread[this.threadCount];

        /*
         * get file size
         */
        HttpURLConnection conn = openConnection(this.url);
        // getContentLength gives -1 when the server sends no length, which lands in the <= 0 case
        // below.
        this.fileSize = conn.getContentLength();
        conn.disconnect();
        if (this.fileSize <= 0) {
            listener.onFinished(null);
            return false;
        }

        /*
         * create file
         */
        RandomAccessFile file = new RandomAccessFile(this.filePath, "rw");
        // The file is given its full length first so that every worker can seek to its offset and
        // write there.
        file.setLength(this.fileSize);
        file.close();

        // The +1 rounds the block size up so that threadCount blocks cover the whole file. For
        // example, 1000 bytes over 3 threads gives blockSize 334 and offsets 0, 334 and 668, and
        // the last block holds the remaining 332 bytes.
        this.blockSize = this.fileSize / this.threadCount + 1;
        for (int i = 0; i < this.threadCount; i++) {
            int offset = this.blockSize * i;
            this.threads[i] = new DownloadThread(offset);
            this.threads[i].start();
        }

        // Set after the workers start, so getDownloadSpeed returns 0 until then.
        startTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Sends a GET only to read Content-Length, and returns -1 when the server does not give one.
     */
    public static long getRemoteFileSize(@NonNull String url) throws IOException {
        long size = 0;
        HttpURLConnection conn = openConnection(url);
        if (conn != null) {
            size = conn.getContentLength();
            conn.disconnect();
        }
        return size;
    }

    /**
     * Prepares a GET with a 5-second connect timeout and fixed Accept headers. The request is sent
     * when the caller first asks for the response, such as through getContentLength or
     * getInputStream.
     */
    private static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", ACCEPT_ALL);
        conn.setRequestProperty("Accept-Language", "zh-CN");
        conn.setRequestProperty("Charset", "UTF-8");
        // For https URLs the same connection object is returned, only cast and logged, with its
        // TLS settings left as they are.
        if (!url.startsWith("https")) {
            return conn;
        }
        Log.i(TAG, "Use HttpsURLConnection to download files.");
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) conn;
        return httpsURLConnection;
    }

    /**
     * Loops because a single skip may discard fewer bytes than requested. A skip of 0 may also
     * mean the end of the stream, so one byte is read to tell, and the end throws EOFException.
     */
    public final void skipFully(InputStream is, long total) throws IOException {
        long skipped;
        while (total > 0) {
            skipped = is.skip(total);
            if (skipped <= 0) {
                if (is.read() == -1) {
                    throw new EOFException("Stream ended " + total + " bytes before the offset");
                }
                skipped = 1;
            }
            total -= skipped;
        }
    }

    private static SSLSocketFactory trustAllCertificates(HttpsURLConnection ucon) {
        SSLSocketFactory oldFactory = ucon.getSSLSocketFactory();
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, TRUST_ALL_MANAGERS, new SecureRandom());
            SSLSocketFactory newFactory = sc.getSocketFactory();
            ucon.setSSLSocketFactory(newFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oldFactory;
    }

    private static final TrustManager[] TRUST_ALL_MANAGERS = new TrustManager[] {
        new X509TrustManager() {
            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            @Override public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }
    };

    private static final HostnameVerifier ALLOW_ALL_HOSTNAMES = new HostnameVerifier() {
        @Override public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
}
