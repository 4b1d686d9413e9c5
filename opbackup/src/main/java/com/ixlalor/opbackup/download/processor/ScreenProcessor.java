/*
 * Starts an automatic download only after the screen has stayed off for an hour. Screen off posts
 * a message that sets a one-hour alarm 100 ms later. Screen on clears enableDownload, drops that
 * message and cancels the alarm. When the alarm fires and canDownload() passes, enableDownload is
 * set and startAutoDownload() runs. While the flag stays set, each EVENT_ENABLE_DOWNLOAD event
 * retries the start, as long as canDownload() still passes.
 */
package com.ixlalor.opbackup.download.processor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixlalor.framework.event.EventBus;
import com.ixlalor.framework.event.EventListener;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.enterprise.DeviceUpdateManager;
import com.ixlalor.opbackup.utils.OtaPreferences;
import com.ixlalor.opbackup.utils.SettingUtils;
import com.ixlalor.opbackup.utils.ThreadUtils;

public class ScreenProcessor extends BaseProcessor {
    private ScreenMonitor screenMonitor;
    private AlarmReceiver alarmReceiver;
    private IntentFilter alarmFilter;
    private PendingIntent alarmIntent;
    private Context context;
    private ProcessorManager processorManager;

    /**
     * Set only by the alarm receiver, and cleared by screen on and by stop().
     */
    private boolean enableDownload = false;

    public static final String ALARM_ACTION = "oneplus.opbackup.android.alarm.action";
    public static final long ALARM_INTERVAL_MS = 3600 * 1000;

    private static final int MSG_SCHEDULE_ALARM = 1;

    /**
     * Bound to the main looper, so scheduleAlarm() runs on the main thread whichever thread posted
     * the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SCHEDULE_ALARM) {
                scheduleAlarm();
            }
        }
    };

    private ScreenMonitor.ScreenListener screenListener = new ScreenMonitor.ScreenListener() {
        @Override
        public void onScreenOn() {
            Logger.log(TAG, "onScreenOn");
            enableDownload = false;
            // Removing the pending message matters here. If the screen turns off and then on
            // within 100 ms, no alarm gets scheduled after the cancel.
            handler.removeMessages(MSG_SCHEDULE_ALARM);
            cancelAlarm();
        }

        @Override
        public void onScreenOff() {
            Logger.log(TAG, "onScreenOff");
            // Dropping any earlier message collapses quick repeated screen-off broadcasts into one
            // scheduling. A later one restarts the hour, because scheduleAlarm() replaces the
            // previous alarm.
            handler.removeMessages(MSG_SCHEDULE_ALARM);
            handler.sendEmptyMessageDelayed(MSG_SCHEDULE_ALARM, 100);
        }

        @Override
        public void onUserPresent() {
        }
    };

    protected EventListener<ProcessorEvent> eventListener = new EventListener<ProcessorEvent>() {
        @Override
        public void onEvent(ProcessorEvent event) {
            if (event.eventType == ProcessorEvent.EVENT_ENABLE_DOWNLOAD) {
                Log.d(TAG, "onEvent enableDownload:" + enableDownload);
                // The event alone does nothing unless the alarm has already enabled downloading
                // during the current screen-off period.
                if (enableDownload && canDownload()) {
                    startAutoDownload();
                }
            }
        }
    };

    public ScreenProcessor(ProcessorManager processorManager, Context context) {
        this.processorManager = processorManager;
        this.context = context;
        screenMonitor = new ScreenMonitor(context, screenListener);
        // Registered once here rather than in start(). stop() unregisters it, and start() does not
        // register it again.
        EventBus.getInstance().register(ProcessorEvent.class, eventListener);
        alarmReceiver = new AlarmReceiver();
        alarmFilter = new IntentFilter();
        alarmFilter.addAction(ALARM_ACTION);
    }

    @Override
    public void start() {
        if (isEnabled()) {
            screenMonitor.register();
            if (alarmReceiver != null) {
                context.registerReceiver(alarmReceiver, alarmFilter);
            }
        }
    }

    @Override
    public void stop() {
        // Unregisters only what start() registered, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (isEnabled()) {
            screenMonitor.unregister();
            if (alarmReceiver != null) {
                context.unregisterReceiver(alarmReceiver);
            }
        }

        // These steps run whatever isEnabled() returns. An alarm that is already set is not
        // cancelled here.
        enableDownload = false;
        EventBus.getInstance().unregister(ProcessorEvent.class, eventListener);
        handler.removeMessages(MSG_SCHEDULE_ALARM);
    }

    private void scheduleAlarm() {
        Log.d(TAG, "scheduleAlarmService");
        Intent intent = new Intent(ALARM_ACTION);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this action before creating
        // the new one, so only the newest alarm can fire and alarmIntent holds that one.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so the broadcast is delivered the next time the device is
        // awake after the hour has passed.
        alarmManager.set(
            AlarmManager.RTC,
            System.currentTimeMillis() + ALARM_INTERVAL_MS,
            alarmIntent);
    }

    private void cancelAlarm() {
        // Does nothing before the first alarm is scheduled. The cancel runs on a background thread
        // and uses whatever alarmIntent holds when it runs.
        if (alarmIntent != null) {
            Log.d(TAG, "cancelAlarm");
            ThreadUtils.runOnBackgroundThread(() -> {
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(alarmIntent);
            });
        }
    }

    private boolean canDownload() {
        //make for update policy.
        boolean allowDown = OtaPreferences.getOtaBooleanDefaultTrue(context, "down_load_ota_enable");
        if (!SettingUtils.isRetailModeRunning(context)) {
            if (DeviceUpdateManager.isPolicySetAndUpdateAvailable(context)){
                Log.d(TAG, "isEnableDownload NeedAutoDownloadForUpdatePolicy");
                allowDown = true;
            }
        } else {
            allowDown = true;
        }

        // Both answers are read up front. The checks then fail in the order network, setting,
        // battery, and each logs its reason.
        boolean netRet = processorManager.getNetworkProcessor().isNetworkAllowed();
        boolean batteryRet = processorManager.getBatteryProcessor().isBatteryAllowed();
        if (!netRet){
            Logger.log(TAG, "net unable ret");
            return false;
        }
        if (!allowDown) {
            Logger.log(TAG, "user unable ret");
            return false;
        }
        if (!batteryRet) {
            Logger.log(TAG, "battery unable ret");
            return false;
        }
        return true;
    }

    /**
     * The action check ignores any other intent. If canDownload() fails, enableDownload stays as
     * it was, so a pass is needed on a later alarm.
     */
    public class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ALARM_ACTION.equals(intent.getAction())) {
                Log.d(TAG, "AlarmReceiver onReceive");
                if (canDownload()) {
                    enableDownload = true;
                    startAutoDownload();
                }
            }
        }
    }
}
