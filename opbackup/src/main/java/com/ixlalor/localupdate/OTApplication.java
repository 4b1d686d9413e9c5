/*
 * Sets up the process at start: night mode follows the system, and on a device with A/B updates
 * the shared ABUpdateManager is created and the notification service is started so install
 * progress reaches the user. Code that calls getAppContext relies on onCreate having already run.
 */
package com.ixlalor.localupdate;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;

import com.ixlalor.localupdate.abupdate.ABUpdateManager;
import com.ixlalor.localupdate.abupdate.ABUpdateNotificationService;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.download.NotificationHelper;
import com.ixlalor.opbackup.utils.SystemUtils;

public class OTApplication extends Application {
    private static final String TAG = "OTApplication";

    @SuppressLint("StaticFieldLeak")
    private static OTApplication instance;
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    static {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private boolean initialized;

    public static Context getAppContext() {
        return appContext;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must be set before ABUpdateManager.getInstance below, because its constructor asks
        // getAppContext for the power service.
        appContext = getApplicationContext();
        if (SystemUtils.isAbUpdateSupported()) {
            Logger.debug(TAG, "onCreate -> start ab update service");
            ABUpdateManager.getInstance(this);
            Intent intent = new Intent(this, ABUpdateNotificationService.class);
            // startService can throw, for example when the platform refuses a service start from
            // the background; the error is only printed so that app start goes on.
            try {
                startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Notification channels exist only from Android O, so the default channel is made only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createDefaultChannel(this);
        }
    }
}
