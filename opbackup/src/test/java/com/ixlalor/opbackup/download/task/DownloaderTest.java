/*
 * Tests Downloader, and DownloadManager's verify path, against a local HttpServer. The server
 * serves a fixed 6000-byte pattern and answers every Range request with 206 and a Content-Range
 * header. Setting gate turns every connection into a stall, and replacing served makes the server
 * report a shorter file. Each test starts with the target file, its .tmp and all ThreadInfoDao
 * rows removed. It then downloads through download() or a Downloader of its own and checks status
 * codes, requested ranges, saved rows and the final file bytes.
 */
package com.ixlalor.opbackup.download.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.ixlalor.framework.event.EventBus;
import com.ixlalor.framework.event.EventListener;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.download.DownloadRequest;
import com.ixlalor.opbackup.service.DownloadWizardService;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.utils.AppPreferences;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download engine: a stop keeps the saved ranges and the next start goes on from them; through
 * DownloadManager, the verify step (started by the wizard service) ends a package of the wrong md5
 * in "verify failed". The download engine against a local server that answers ranges with 206: the package is split
 * into six inclusive ranges, a later start resumes from the rows saved in ota_table, and a file
 * of the wrong length is reported as failed (2) instead of downloaded (8).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final int SIZE = 6000;
    /**
     * Filled in setUp with (i * 31 + 7) cut to a byte, for example 38 at index 1, so any byte out
     * of place shows in the final comparison.
     */
    private final byte[] content = new byte[SIZE];
    /**
     * Volatile because server threads read it; one test swaps in a shorter copy.
     */
    private volatile byte[] served;
    /**
     * When non-null, every request gets a stalled partial reply. Server threads read it once per
     * request.
     */
    private volatile CountDownLatch gate;
    /**
     * Range headers in arrival order. Several server threads add to it, hence the synchronized
     * list.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    /**
     * Collects codes from both the DownloadListener and, in the md5 test, the event bus.
     */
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
            // Expects the form "bytes=a-b". For example, "bytes=5001-5999" gives start 5001 and
            // end 5999.
            String[] bounds = range.substring("bytes=".length()).split("-");
            int start = Integer.parseInt(bounds[0]);
            // Clamps the end to the last byte served. With 5990 bytes, a request for 5001-5999
            // gets 5001-5989, with a Content-Range total of 5990.
            int end = Math.min(Integer.parseInt(bounds[1]), served.length - 1);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + served.length);
            // Reads the volatile once, so a test that clears gate mid-request cannot switch this
            // reply between paths.
            CountDownLatch hold = gate;
            if (hold != null) {
                // a stalled connection: 100 bytes, then it waits and ends early
                exchange.sendResponseHeaders(206, 0);
                exchange.getResponseBody().write(served, start, 100);
                exchange.getResponseBody().flush();
                try {
                    // Keeps the connection open for at most 10 s, until the test counts down.
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.close();
                return;
            }
            // A full reply is exactly end - start + 1 bytes, because ranges are inclusive.
            exchange.sendResponseHeaders(206, end - start + 1);
            exchange.getResponseBody().write(served, start, end - start + 1);
            exchange.close();
        });
        // A cached pool serves all six stalled requests at once. Without an executor they would be
        // handled one after another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        patch = new PatchInfo();
        patch.patchName = "pkg.zip";
        patch.packageSize = SIZE;
        // Port 0 above picks a free port, and the URL uses whichever port was bound.
        patch.downloadUrl = "http://localhost:" + server.getAddress().getPort() + "/pkg.zip";
        ((OTApplication) OTApplication.getContext()).setPatchFile(patch);
        new File(FileManager.getOtaDir(), "pkg.zip").delete();
        new File(FileManager.getOtaDir(), "pkg.zip.tmp").delete();
        // With no saved rows left, nothing resumes unless a test writes rows itself.
        new ThreadInfoDao().clear();
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister(DownloadRequest.class, events);
        server.stop(0);
    }

    /** Status codes DownloadManager posts on the event bus, delivered on the main looper. */
    private final EventListener<DownloadRequest> events = event -> {
        if (event.type == 1) {
            statuses.add(event.code);
        }
    };

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 × 20 ms, about 10 s, idling the main looper so event bus deliveries reach
        // statuses. The final assertTrue fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private void download() throws Exception {
        // shutdown plus awaitTermination waits until every task handed to the saver has run, so
        // rows and files are settled before the assertions.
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
        // Requests come from parallel threads in any order, so they are sorted. The sort is on the
        // strings, not the numbers, which is why "bytes=500-1000" falls between "bytes=4001-5000"
        // and "bytes=5001-5999" in the resume test.
        List<String> sorted = new ArrayList<>(ranges);
        Collections.sort(sorted);
        return sorted;
    }

    @Test
    public void splitsIntoSixRangesAndRenamesTheFinishedFile() throws Exception {
        download();

        assertEquals(Arrays.asList(8), statuses);
        // 6000 bytes in six inclusive ranges: 0-1000 holds 1001 bytes, the next four hold 1000
        // each, and 5001-5999 holds 999, for a total of 6000.
        assertEquals(Arrays.asList("bytes=0-1000", "bytes=1001-2000", "bytes=2001-3000",
                "bytes=3001-4000", "bytes=4001-5000", "bytes=5001-5999"), sortedRanges());
        assertArrayEquals(content, Files.readAllBytes(new File(FileManager.getOtaDir(), "pkg.zip").toPath()));
        // The finished .tmp has been renamed to pkg.zip.
        assertFalse(new File(FileManager.getOtaDir(), "pkg.zip.tmp").exists());
        List<ThreadInfo> rows = new ThreadInfoDao().loadAll();
        assertEquals(6, rows.size());
        for (ThreadInfo row : rows) {
            // A finished row has startPos one past endPos; the first range, for example, is saved
            // as startPos 1001 and endPos 1000.
            assertEquals(row.endPos + 1, row.startPos);
        }
    }

    @Test
    public void resumesEachRangeFromItsSavedOffset() throws Exception {
        byte[] partial = content.clone();
        // Zeroes bytes 500-1000 and everything from 2001 on, so only 0-499 and 1001-2000 keep real
        // data. A resume that skips a needed range leaves zeros behind and fails the final
        // comparison.
        Arrays.fill(partial, 500, 1001, (byte) 0);
        Arrays.fill(partial, 2001, SIZE, (byte) 0);
        try (RandomAccessFile tmp = new RandomAccessFile(new File(FileManager.getOtaDir(), "pkg.zip.tmp"), "rw")) {
            tmp.write(partial);
        }
        ThreadInfoDao rows = new ThreadInfoDao();
        // Arguments are thread id, startPos and endPos; thread 0 resumes at 500.
        rows.save(new ThreadInfo(0, 500, 1000));
        // startPos 2001, one past endPos 2000, marks thread 1 as complete, so no request is made
        // for it.
        rows.save(new ThreadInfo(1, 2001, 2000));
        rows.save(new ThreadInfo(2, 2001, 3000));
        rows.save(new ThreadInfo(3, 3001, 4000));
        rows.save(new ThreadInfo(4, 4001, 5000));
        rows.save(new ThreadInfo(5, 5001, 5999));

        download();

        assertEquals(Arrays.asList(8), statuses);
        // Five requests, with none for 1001-2000, listed in string-sorted order.
        assertEquals(Arrays.asList("bytes=2001-3000", "bytes=3001-4000", "bytes=4001-5000",
                "bytes=500-1000", "bytes=5001-5999"), sortedRanges());
        assertArrayEquals(content, Files.readAllBytes(new File(FileManager.getOtaDir(), "pkg.zip").toPath()));
    }

    @Test
    public void fileShorterThanThePackageIsAFailure() throws Exception {
        // The server now reports 5990 bytes, so the last range comes back 10 bytes short of
        // packageSize.
        served = Arrays.copyOf(content, SIZE - 10);

        download();

        assertEquals(Arrays.asList(2), statuses);
        // A short file is never renamed to its final name.
        assertFalse(new File(FileManager.getOtaDir(), "pkg.zip").exists());
    }

    @Test
    public void notFoundFailsAtOnceWithItsCode() throws Exception {
        server.createContext("/gone.zip", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        patch.downloadUrl = patch.downloadUrl.replace("pkg.zip", "gone.zip");

        download();

        assertEquals(Arrays.asList(2), statuses);
        // The code is kept in brackets under the preference key "erroe_response_code".
        assertEquals("[404]", new AppPreferences(OTApplication.getContext()).getString("erroe_response_code"));
    }

    @Test
    public void stopKeepsTheRangesAndTheNextStartGoesOnPastThem() throws Exception {
        // Every request now gets 100 bytes and then stalls.
        gate = new CountDownLatch(1);
        Downloader downloader = new Downloader(OTApplication.getContext(), null, new DownloadListener() {
            @Override
            public void onStatusChanged(int status) {
                statuses.add(status);
            }

            @Override
            public void onProgressUpdated(PatchInfo info) {
            }
        });
        // Runs enqueue on its own thread because it does not return while the connections are
        // stalled.
        Thread first = new Thread(() -> downloader.enqueue(patch, false, false));
        first.start();
        // All six ranges are requested before the stop.
        waitFor(() -> ranges.size() == 6);
        // 300 ms lets each task write its first 100 bytes.
        Thread.sleep(300);
        // what DownloadManager.stopDownload does to the engine
        downloader.stop();
        // Releasing the latch ends the stalled connections so the stopped tasks can finish.
        gate.countDown();
        first.join(10000);
        // the stopped tasks save their ranges as they end, after the latch has let enqueue go
        waitFor(() -> new ThreadInfoDao().loadAll().stream().filter(row -> row.startPos % 1000 == 100
                || row.startPos % 1000 == 101).count() == 6);
        // The stop is reported once, as 6.
        assertEquals(Arrays.asList(6), statuses);

        // Clearing gate gives the next run full replies; ranges is emptied so only the second
        // run's requests are checked.
        gate = null;
        ranges.clear();
        download();

        assertEquals(Arrays.asList(6, 8), statuses);
        // Every range resumes just past its first 100 bytes, for example 1101-2000.
        assertEquals(Arrays.asList("bytes=100-1000", "bytes=1101-2000", "bytes=2101-3000",
                "bytes=3101-4000", "bytes=4101-5000", "bytes=5101-5999"), sortedRanges());
        assertArrayEquals(content, Files.readAllBytes(new File(FileManager.getOtaDir(), "pkg.zip").toPath()));
    }

    @Test
    public void wrongMd5EndsInVerifyFailed() throws Exception {
        // Only this test listens on the event bus, because here DownloadManager posts the
        // statuses.
        EventBus.getInstance().register(DownloadRequest.class, events);
        patch.md5 = "00000000000000000000000000000000";
        // The download runs against the local server and reports 8 before the verify step is
        // started.
        DownloadManager.getInstance().startDownload(patch, false);
        // the wizard is not downloaded: its service is started, and it starts the verify when done
        assertTrue(shadowOf(OTApplication.getInstance()).getAllStartedServices().stream()
                .anyMatch(i -> DownloadWizardService.class.getName().equals(i.getComponent().getClassName())));

        // Starts the verify step on the downloaded package; with the wrong md5 it posts 10.
        DownloadManager.getInstance().triggerVerify();

        waitFor(() -> statuses.contains(10));
        // Downloaded, then verify failed, with nothing in between.
        assertEquals(Arrays.asList(8, 10), statuses);
    }
}
