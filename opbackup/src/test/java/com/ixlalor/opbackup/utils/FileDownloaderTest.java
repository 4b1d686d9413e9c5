/*
 * Runs FileDownloader with two threads against an in-process HttpServer, and takes its outcome
 * from a queue that the listener fills. Each test waits for the first report, then may check that
 * no second report follows. The failing and served fields change how the server answers, so each
 * test can pick the case it needs.
 */
package com.ixlalor.opbackup.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threaded downloader against a local server that answers every request with the whole file:
 * the first request only reads the size, then each thread fetches the file and keeps its block.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final int SIZE = 6000;
    /** Made by every start; removed after the test unless it was there before. */
    private static final File BASE_DIR = new File("/sdcard/Download");
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Each byte depends on its index, so a block written at the wrong offset changes the file's
     * bytes.
     */
    private final byte[] content = new byte[SIZE];
    /**
     * Counts requests from 1; request 1 is the size request.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Lets the test wait with a timeout for a report made on another thread.
     */
    private final BlockingQueue<Object> reports = new LinkedBlockingQueue<>();
    /** The number of the request answered with 500, 0 for none. */
    private volatile int failing;
    /** The bytes the threads' requests get; the size request always gets the whole file. */
    private volatile int served = SIZE;
    /**
     * tearDown removes the base directory only if the test created it.
     */
    private boolean baseDirExisted;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        baseDirExisted = BASE_DIR.exists();
        for (int i = 0; i < SIZE; i++) {
            content[i] = (byte) (i * 31 + 7);
        }
        // Port 0 takes a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/f.bin", exchange -> {
            int n = requests.incrementAndGet();
            // With failing = 2 the first thread request gets a 500.
            if (n == failing) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                if (failing > 0) {
                    // the other thread ends after the failed one
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // With served = 100 the size request still reports 6000 bytes, but each thread
                // request gets only 100.
                int length = n == 1 ? SIZE : served;
                exchange.sendResponseHeaders(200, length);
                // Writes exactly the length sent in the header.
                exchange.getResponseBody().write(content, 0, length);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        if (!baseDirExisted) {
            BASE_DIR.delete();
        }
    }

    private void download() throws Exception {
        FileDownloader downloader = new FileDownloader(new FileDownloader.DownloadListener() {
            @Override
            public void onProgress() {
            }

            @Override
            public void onFinished(File file) {
                reports.add(file == null ? "failed" : file);
            }

            @Override
            public void onCancelled() {
                reports.add("cancelled");
            }
        });
        // Saves into the temporary folder with a trailing slash, using 2 threads and the name
        // f.bin, so the result is expected at root/f.bin.
        downloader.startDownload("http://localhost:" + server.getAddress().getPort() + "/f.bin",
                folder.getRoot() + "/", 2, "f.bin");
    }

    @Test
    public void twoThreadsReportTheWholeFileOnce() throws Exception {
        download();
        Object report = reports.poll(10, TimeUnit.SECONDS);
        assertEquals(new File(folder.getRoot(), "f.bin"), report);
        assertArrayEquals(content, Files.readAllBytes(((File) report).toPath()));
        // No second report arrives within 300 ms.
        assertNull(reports.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aFailedThreadFailsTheDownload() throws Exception {
        failing = 2;
        download();
        // One failed request fails the whole download, and no further report follows even though
        // the other thread ends later.
        assertEquals("failed", reports.poll(10, TimeUnit.SECONDS));
        assertNull(reports.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aStreamEndingBeforeTheOffsetFailsTheDownload() throws Exception {
        served = 100;
        download();
        // Threads that get fewer bytes than their block needs make the download fail.
        assertEquals("failed", reports.poll(10, TimeUnit.SECONDS));
    }
}
