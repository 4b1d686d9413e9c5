/*
 * Pauses the download on low battery and tells callers whether the battery state allows a
 * download. Level and status are cached from BatteryMonitor callbacks, which arrive only after
 * start() registers the monitor.
 */
package com.ixlalor.opbackup.download.processor;

import android.content.Context;
import android.os.BatteryManager;

import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.DownloadSettings;

public class BatteryProcessor extends BaseProcessor {
    private BatteryMonitor batteryMonitor;
    /**
     * Both fields stay 0 until the first broadcast, so isBatteryAllowed() returns false before
     * then.
     */
    private int batteryLevel;
    private int batteryStatus;
    private ProcessorManager host;

    public static int LOW_BATTERY_THRESHOLD = 50;

    private BatteryMonitor.BatteryListener batteryListener = new BatteryMonitor.BatteryListener() {
        @Override
        public void onBatteryChanged(int level, int scale, int status) {
            batteryLevel = CommonUtils.getPercent(level, scale);
            batteryStatus = status;

            // A charging device never triggers a pause. Otherwise a percent below 50 pauses the
            // download unless user action is enabled.
            if (batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING) {
                boolean allowUserAction = DownloadSettings.isUserActionEnabled();
                if (batteryLevel < LOW_BATTERY_THRESHOLD && !allowUserAction) {
                    pauseDownload();
                }
            }
        }
    };

    public BatteryProcessor(ProcessorManager host, Context context) {
        this.host = host;
        batteryMonitor = new BatteryMonitor(context, batteryListener);
    }

    @Override
    public void start() {
        if (isEnabled()) {
            batteryMonitor.register();
        }
    }

    @Override
    public void stop() {
        if (isEnabled()) {
            batteryMonitor.unregister();
        }
    }

    /**
     * The comparison is strict. At exactly 50 percent and not charging, the listener does not
     * pause, yet this returns false. At 51 percent, or while charging, it returns true.
     */
    public boolean isBatteryAllowed() {
        boolean charging = (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING);
        return ((batteryLevel > LOW_BATTERY_THRESHOLD) || charging);
    }
}
