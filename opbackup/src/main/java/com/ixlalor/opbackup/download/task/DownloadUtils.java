/*
 * Static helpers for showing download state: free space on external storage, progress from a
 * PatchInfo, and percent and hh:mm:ss strings. The progress and remaining-time helpers share one
 * formula, which adds startTime to packageSize and endTime to downloadedSize. Both time formatters
 * fall back to speed 150000 when speed is zero.
 */
package com.ixlalor.opbackup.download.task;

import android.os.Environment;
import android.os.StatFs;

import com.ixlalor.opbackup.update.PatchInfo;

import java.io.File;
import java.text.DecimalFormat;

public class DownloadUtils {

    private static final long MINUTE_SECONDS = 60;
    private static final long HOUR_SECONDS = 3600;
    private static final long UNIT_SECONDS = 1;

    public static long getAvailableStorage() {
        // When external storage is not mounted, this reports 0 free bytes instead of querying
        // StatFs.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return 0;
        }

        File dir = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(dir.getPath());
        long blockSize = statFs.getBlockSize();
        long blocks = statFs.getAvailableBlocks();
        return blockSize * blocks;
    }

    /**
     * (downloadedSize + endTime) / (packageSize + startTime) * 100, truncated to int. For example,
     * 50 and 0 over 200 and 0 gives 25. A null info, or a packageSize of 0 or less, gives 0.
     */
    public static int getProgressPercent(PatchInfo info) {
        if (info != null) {
            return (int) ((info.packageSize > 0) ?
                (float) (((1.0 * info.downloadedSize + info.endTime) / (info.packageSize + info.startTime)) * 100) :
                0);
        }
        return 0;
    }

    /**
     * Same formula but keeps the fraction, so 1 over 3 gives about 33.33 rather than 33. Despite
     * the name, the result is on a 0 to 100 scale.
     */
    public static float getProgressRatio(PatchInfo info) {
        if (info != null) {
            return (info.packageSize > 0) ?
                (float)(((1.0 * info.downloadedSize + info.endTime) / (info.packageSize + info.startTime)) * 100) :
                0;
        }
        return 0;
    }

    /**
     * Takes a 0 to 100 value: 45.67 becomes 0.4567 and formats as "45.7%". Negative input yields
     * "0%".
     */
    public static String formatPercent(double percent) {
        String ret = "0%";
        if (percent >= 0) {
            DecimalFormat df = new DecimalFormat("0.0%");
            ret = df.format(percent / 100);
        }

        return ret;
    }

    public static String formatRemainingTime(PatchInfo info, long offsetSecond) {
        if (info == null) {
            return "";
        }
        // Writes the fallback back into info, so callers see speed 150000 afterwards.
        if (info.speed == 0) {
            info.speed = 150000;
        }

        // Seconds left by integer division, plus offsetSecond. For example, 540,000,000 remaining
        // at speed 150000 is 3600 seconds, printed "01:00:00". A negative total prints "00:00:00".
        long second = ((info != null) && info.speed != 0)
                ? (((info.packageSize + info.startTime - info.downloadedSize - info.endTime) / info.speed))
                : UNIT_SECONDS;
        second += offsetSecond;

        int hour = 0;
        if (second >= HOUR_SECONDS) {
            hour = (int) (second / HOUR_SECONDS);
            second -= hour * HOUR_SECONDS;
        }

        int minute = 0;
        if (second >= MINUTE_SECONDS) {
            minute = (int) (second / MINUTE_SECONDS);
            second -= minute * MINUTE_SECONDS;
        }

        if (second >= UNIT_SECONDS) {
            second = (int) second;
        } else {
            second = 0;
        }

        return String.format("%02d:", hour) + String.format("%02d:", minute)
                + String.format("%02d", (int) second);
    }

    public static String formatDuration(long startTime, long endTime, long speed) {
        if (speed == 0) {
            speed = 150000;
        }
        // Elapsed span divided by speed, in whole seconds. For example, 13,950,000 at speed 150000
        // is 93 seconds, printed "00:01:33". Hours are not capped, so 100 or more print three
        // digits.
        long second = (endTime - startTime) / speed;

        int hour = 0;
        if (second >= HOUR_SECONDS) {
            hour = (int) (second / HOUR_SECONDS);
            second -= hour * HOUR_SECONDS;
        }

        int minute = 0;
        if (second >= MINUTE_SECONDS) {
            minute = (int) (second / MINUTE_SECONDS);
            second -= minute * MINUTE_SECONDS;
        }

        if (second >= UNIT_SECONDS) {
            second = (int) second;
        } else {
            second = 0;
        }

        return String.format("%02d:", hour) + String.format("%02d:", minute)
                + String.format("%02d", (int) second);
    }
}
