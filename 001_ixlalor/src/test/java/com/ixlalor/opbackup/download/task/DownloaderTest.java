package com.ixlalor.opbackup.download.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.utils.FileManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download engine against a local server that answers ranges with 206: the package is split
 * into six inclusive ranges, a later start resumes from the rows saved in ota_table, and a file
 * of the wrong length is reported as failed (2) instead of downloaded (8).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final int SIZE = 6000;
    private final byte[] content = new byte[SIZE];
    private volatile byte[] served;
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private PatchInfo patch;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SIZE; i++) {
            content[i] = (byte) (i * 31 + 7);
        }
        served = content;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/pkg.zip", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            String[] bounds = range.substring("bytes=".length()).split("-");
            int start = Integer.parseInt(bounds[0]);
            int end = Math.min(Integer.parseInt(bounds[1]), served.length - 1);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + served.length);
            exchange.sendResponseHeaders(206, end - start + 1);
            exchange.getResponseBody().write(served, start, end - start + 1);
            exchange.close();
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        patch = new PatchInfo();
        patch.patchName = "pkg.zip";
        patch.packageSize = SIZE;
        patch.downloadUrl = "http://localhost:" + server.getAddress().getPort() + "/pkg.zip";
        ((OTApplication) OTApplication.getContext()).setPatchFile(patch);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void download() throws Exception {
        ExecutorService saver = Executors.newSingleThreadExecutor();
        new Downloader(OTApplication.getContext(), saver, new DownloadListener() {
            @Override
            public void onStatusChanged(int status) {
                statuses.add(status);
            }

            @Override
            public void onProgressUpdated(PatchInfo info) {
            }
        }).enqueue(patch, false, false);
        saver.shutdown();
        saver.awaitTermination(10, TimeUnit.SECONDS);
    }

    private List<String> sortedRanges() {
        List<String> sorted = new ArrayList<>(ranges);
        Collections.sort(sorted);
        return sorted;
    }

    @Test
    public void splitsIntoSixRangesAndRenamesTheFinishedFile() throws Exception {
        download();

        assertEquals(Arrays.asList(8), statuses);
        assertEquals(Arrays.asList("bytes=0-1000", "bytes=1001-2000", "bytes=2001-3000",
                "bytes=3001-4000", "bytes=4001-5000", "bytes=5001-5999"), sortedRanges());
        assertArrayEquals(content, Files.readAllBytes(new File(FileManager.getOtaDir(), "pkg.zip").toPath()));
        assertFalse(new File(FileManager.getOtaDir(), "pkg.zip.tmp").exists());
        List<ThreadInfo> rows = new ThreadInfoDao().loadAll();
        assertEquals(6, rows.size());
        for (ThreadInfo row : rows) {
            assertEquals(row.endPos + 1, row.startPos);
        }
    }

    @Test
    public void resumesEachRangeFromItsSavedOffset() throws Exception {
        byte[] partial = content.clone();
        Arrays.fill(partial, 500, 1001, (byte) 0);
        Arrays.fill(partial, 2001, SIZE, (byte) 0);
        try (RandomAccessFile tmp = new RandomAccessFile(new File(FileManager.getOtaDir(), "pkg.zip.tmp"), "rw")) {
            tmp.write(partial);
        }
        ThreadInfoDao rows = new ThreadInfoDao();
        rows.save(new ThreadInfo(0, 500, 1000));
        rows.save(new ThreadInfo(1, 2001, 2000));
        rows.save(new ThreadInfo(2, 2001, 3000));
        rows.save(new ThreadInfo(3, 3001, 4000));
        rows.save(new ThreadInfo(4, 4001, 5000));
        rows.save(new ThreadInfo(5, 5001, 5999));

        download();

        assertEquals(Arrays.asList(8), statuses);
        assertEquals(Arrays.asList("bytes=2001-3000", "bytes=3001-4000", "bytes=4001-5000",
                "bytes=500-1000", "bytes=5001-5999"), sortedRanges());
        assertArrayEquals(content, Files.readAllBytes(new File(FileManager.getOtaDir(), "pkg.zip").toPath()));
    }

    @Test
    public void fileShorterThanThePackageIsAFailure() throws Exception {
        served = Arrays.copyOf(content, SIZE - 10);

        download();

        assertEquals(Arrays.asList(2), statuses);
        assertFalse(new File(FileManager.getOtaDir(), "pkg.zip").exists());
    }
}
