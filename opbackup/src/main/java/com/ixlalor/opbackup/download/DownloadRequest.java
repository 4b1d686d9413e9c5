/*
 * A plain mutable holder: the sender sets type and only the fields its kind uses, leaving the rest
 * at 0 or null, and a subscriber switches on type and then status to know which fields are
 * meaningful.
 */
package com.ixlalor.opbackup.download;

/**
 * The download event posted on the event bus and delivered by its class.
 * <ul>
 * <li>OTA package, type 0 (progress): {@code progress} in percent, {@code downloadedSize} (bytes
 * as a decimal string), {@code remainingTime}.</li>
 * <li>OTA package, type 1 (status): {@code code}, the download status (1–12).</li>
 * <li>Wizard resources, type 2 (of the pending update) or 3 (of "new features"): {@code status} 4 (progress: {@code progress}, {@code totalSize},
 * {@code downloadSize}, {@code speed}) or 5 (result: {@code result} 1 success, 2 failed, 8
 * verifying).</li>
 * </ul>
 */
public class DownloadRequest {
    public int type;
    public int code;
    public int progress;
    public String downloadedSize;
    public String remainingTime;

    public int status;
    public long totalSize;
    public long downloadSize;
    public long speed;
    public int result;
}
