/*
 * Started with startService and kept alive by START_STICKY, the service creates one
 * ProcessorManager in onCreate, starts all its processors and stops them in onDestroy. Later
 * starts only reach onStartCommand and change nothing. The two static helpers turn a change of the
 * setting into a start or a stop.
 */
package com.ixlalor.opbackup.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.UserManager;

import com.ixlalor.opbackup.download.processor.ProcessorManager;
import com.ixlalor.opbackup.utils.SettingUtils;

/**
 * Runs the automatic background download (the screen, battery, network and shutdown processors)
 * while the "Wi-Fi only" automatic download setting is on or retail mode runs.
 */
public class BackupService extends Service {

    private ProcessorManager processorManager;

    public static void startBackup(Context context) {
        context.startService(new Intent(context, BackupService.class));
    }

    /**
     * The setting was switched on: only the admin user downloads in the background, as in
     * CheckUpdateReceiver.startBackupIfAllowed.
     */
    public static void onWifiOnlyEnabled(Context context) {
        if (UserManager.get(context).isAdminUser()) {
            startBackup(context);
        }
    }

    /**
     * The setting was switched off: retail mode keeps the service running.
     */
    public static void onWifiOnlyDisabled(Context context) {
        if (!SettingUtils.isRetailModeRunning(context)) {
            // Only when retail mode is not running is the service stopped, which runs onDestroy
            // and stops every processor.
            context.stopService(new Intent(context, BackupService.class));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        processorManager = new ProcessorManager(getApplicationContext());
        processorManager.startAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored; START_STICKY asks the system to recreate the service after it is
        // killed, which runs onCreate and starts the processors again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        processorManager.stopAll();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }
}
