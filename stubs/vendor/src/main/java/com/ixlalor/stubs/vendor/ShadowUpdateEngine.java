package com.ixlalor.stubs.vendor;

import android.os.Handler;
import android.os.ServiceSpecificException;
import android.os.UpdateEngine;
import android.os.UpdateEngine.ErrorCodeConstants;
import android.os.UpdateEngine.UpdateStatusConstants;
import android.os.UpdateEngineCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's {@code update_engine} service behind {@code android.os.UpdateEngine} (a
 * Robolectric shadow, registered by {@link VendorShadows}). One engine per device, as the daemon is.
 *
 * <p>{@code bind} adds the callback (answered at once with the current status once an update ran
 * in this boot). {@code applyPayload(url, offset, size, headers)} takes a {@code file:} url and
 * applies the payload on its own thread, as the daemon does: the {@code size} bytes at
 * {@code offset} of the file must be an update_engine payload ("CrAU", major version, manifest size,
 * metadata signature size, manifest) whose metadata size and SHA-256 match the headers
 * {@code METADATA_SIZE} and {@code METADATA_HASH}, and whose size and SHA-256 match {@code FILE_SIZE}
 * and {@code FILE_HASH} (Base64). Status goes to every bound callback, on the engine's thread, or
 * posted to the handler given to {@code bind}: UPDATE_AVAILABLE, DOWNLOADING with the share applied,
 * VERIFYING, FINALIZING, then UPDATED_NEED_REBOOT and onPayloadApplicationComplete(SUCCESS); the
 * slot's new version (the manifest's {@code ota_version=}) goes to {@link BootControl}. A fault
 * reports IDLE and then the error code: DOWNLOAD_TRANSFER_ERROR (file missing or too short),
 * 21 (no payload magic), 32 (metadata size), 26 (metadata hash), PAYLOAD_SIZE_MISMATCH_ERROR,
 * PAYLOAD_HASH_MISMATCH_ERROR. A second applyPayload while one runs, or after one succeeded before
 * the reboot, throws ServiceSpecificException with the daemon's message. Pace: device profile key
 * {@code UPDATE_ENGINE_STEP_MS} (default 50 ms a step, about 70 steps).
 */
@Implements(UpdateEngine.class)
public class ShadowUpdateEngine {
    public static final String STEP_KEY = "UPDATE_ENGINE_STEP_MS";
    static final int DOWNLOAD_INVALID_METADATA_MAGIC_STRING = 21;
    static final int DOWNLOAD_METADATA_SIGNATURE_MISMATCH = 26;
    static final int DOWNLOAD_INVALID_METADATA_SIZE = 32;
    private static final int HEADER_SIZE = 4 + 8 + 8 + 4;

    private static final List<ShadowUpdateEngine> bound = new ArrayList<>();
    private static int status = UpdateStatusConstants.IDLE;
    private static float percent;
    private static boolean statusReported;
    private static Thread worker;

    private UpdateEngineCallback callback;
    private Handler handler;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback, Handler handler) {
        synchronized (ShadowUpdateEngine.class) {
            this.callback = callback;
            this.handler = handler;
            if (!bound.contains(this)) {
                bound.add(this);
            }
            if (statusReported) {
                deliverStatus(this, status, percent);
            }
        }
        return true;
    }

    @Implementation
    protected void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        synchronized (ShadowUpdateEngine.class) {
            if (status == UpdateStatusConstants.UPDATED_NEED_REBOOT) {
                throw new ServiceSpecificException(ErrorCodeConstants.ERROR,
                        "An update already applied, waiting for reboot");
            }
            if (worker != null) {
                throw new ServiceSpecificException(ErrorCodeConstants.ERROR,
                        "Already processing an update, cancel it first.");
            }
            String[] headers = headerKeyValuePairs == null ? new String[0] : headerKeyValuePairs.clone();
            System.out.println("[update_engine] applyPayload " + url + " offset " + offset + " size " + size);
            worker = new Thread(() -> run(url, offset, size, headers), "update_engine");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private static void run(String url, long offset, long size, String[] headerPairs) {
        int code;
        String version = null;
        try {
            setStatus(UpdateStatusConstants.UPDATE_AVAILABLE, 0f);
            Map<String, String> headers = new HashMap<>();
            for (String pair : headerPairs) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    headers.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            long step = stepMillis();
            // Only a file: url is read, so the http or https url the daemon downloads from ends in
            // DOWNLOAD_TRANSFER_ERROR here.
            File file = url.startsWith("file:") ? new File(URI.create(url)) : null;
            if (file == null || !file.canRead() || offset < 0 || size <= HEADER_SIZE || offset + size > file.length()) {
                code = ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
            } else {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    byte[] header = new byte[HEADER_SIZE];
                    in.seek(offset);
                    in.readFully(header);
                    ByteBuffer h = ByteBuffer.wrap(header);
                    long manifestSize = h.getLong(12);
                    long metadataSize = HEADER_SIZE + manifestSize;
                    if (!"CrAU".equals(new String(header, 0, 4, StandardCharsets.US_ASCII))) {
                        code = DOWNLOAD_INVALID_METADATA_MAGIC_STRING;
                    } else if (metadataSize > size || !String.valueOf(metadataSize).equals(headers.get("METADATA_SIZE"))) {
                        code = DOWNLOAD_INVALID_METADATA_SIZE;
                    } else {
                        byte[] metadata = new byte[(int) metadataSize];
                        in.seek(offset);
                        in.readFully(metadata);
                        if (!sha256(metadata, metadata.length).equals(headers.get("METADATA_HASH"))) {
                            code = DOWNLOAD_METADATA_SIGNATURE_MISMATCH;
                        } else {
                            // The manifest is read as text lines for ota_version=, where the
                            // daemon parses a protobuf manifest and writes its operations to the
                            // other slot's partitions.
                            version = manifestVersion(new String(metadata, HEADER_SIZE, (int) manifestSize,
                                    StandardCharsets.UTF_8));
                            code = apply(in, offset, size, headers, step);
                        }
                    }
                }
            }
        } catch (IOException e) {
            code = ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        } catch (InterruptedException e) {
            return;
        }
        synchronized (ShadowUpdateEngine.class) {
            worker = null;
        }
        if (code == ErrorCodeConstants.SUCCESS) {
            BootControl.markSlotUpdated(version);
            setStatus(UpdateStatusConstants.UPDATED_NEED_REBOOT, 0f);
        } else {
            setStatus(UpdateStatusConstants.IDLE, 0f);
        }
        System.out.println("[update_engine] payload application complete: " + code
                + (version != null && code == ErrorCodeConstants.SUCCESS ? " (slot now holds " + version + ")" : ""));
        for (ShadowUpdateEngine engine : boundEngines()) {
            final int result = code;
            deliver(engine, () -> engine.callback.onPayloadApplicationComplete(result));
        }
    }

    /** Writes the payload (DOWNLOADING), checks size and hash, then VERIFYING and FINALIZING. */
    private static int apply(RandomAccessFile in, long offset, long size, Map<String, String> headers, long step)
            throws IOException, InterruptedException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[(int) Math.max(1, Math.min(1 << 20, size / 50 + 1))];
        in.seek(offset);
        long done = 0;
        while (done < size) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, size - done));
            if (n < 0) {
                return ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
            }
            digest.update(buffer, 0, n);
            done += n;
            setStatus(UpdateStatusConstants.DOWNLOADING, (float) done / size);
            Thread.sleep(step);
        }
        if (!String.valueOf(size).equals(headers.get("FILE_SIZE"))) {
            return ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR;
        }
        if (!Base64.getEncoder().encodeToString(digest.digest()).equals(headers.get("FILE_HASH"))) {
            return ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR;
        }
        for (int s : new int[] {UpdateStatusConstants.VERIFYING, UpdateStatusConstants.FINALIZING}) {
            for (int i = 0; i <= 10; i++) {
                setStatus(s, i / 10f);
                Thread.sleep(step);
            }
        }
        return ErrorCodeConstants.SUCCESS;
    }

    private static String manifestVersion(String manifest) {
        for (String line : manifest.split("\n")) {
            if (line.startsWith("ota_version=")) {
                return line.substring("ota_version=".length()).trim();
            }
        }
        return null;
    }

    private static void setStatus(int newStatus, float newPercent) {
        synchronized (ShadowUpdateEngine.class) {
            status = newStatus;
            percent = newPercent;
            statusReported = true;
        }
        for (ShadowUpdateEngine engine : boundEngines()) {
            deliverStatus(engine, newStatus, newPercent);
        }
    }

    private static void deliverStatus(ShadowUpdateEngine engine, int s, float p) {
        deliver(engine, () -> engine.callback.onStatusUpdate(s, p));
    }

    private static void deliver(ShadowUpdateEngine engine, Runnable call) {
        if (engine.handler != null) {
            engine.handler.post(call);
        } else {
            call.run();
        }
    }

    private static synchronized List<ShadowUpdateEngine> boundEngines() {
        return new ArrayList<>(bound);
    }

    private static long stepMillis() {
        String value = DeviceProfile.get(STEP_KEY);
        return value == null ? 50 : Long.parseLong(value);
    }

    private static String sha256(byte[] data, int length) {
        MessageDigest digest = newDigest();
        digest.update(data, 0, length);
        return Base64.getEncoder().encodeToString(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new boot (or test) starts with an idle engine and no bound clients. */
    public static synchronized void reset() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        bound.clear();
        status = UpdateStatusConstants.IDLE;
        percent = 0f;
        statusReported = false;
    }
}
