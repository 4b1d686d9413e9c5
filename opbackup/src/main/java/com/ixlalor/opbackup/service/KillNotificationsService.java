/*
 * Holds a service that is both started and bound, and does its only work in onTaskRemoved. There
 * it cancels every notification and stops itself. Because onStartCommand returns START_NOT_STICKY,
 * the system does not recreate the service after killing it.
 */
package com.ixlalor.opbackup.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by CheckUpdatePresenter, which also starts it so it outlives the unbind. When the user
 * removes the app's task, every notification the app posted is cancelled.
 */
public class KillNotificationsService extends Service {

    public class LocalBinder extends Binder {
        /**
         * Gives a client in the same process a direct reference to this service instance through
         * the binder.
         */
        public final KillNotificationsService service = KillNotificationsService.this;
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // Ends the started state; the instance survives only while a client is still bound.
        stopSelf();
    }
}
