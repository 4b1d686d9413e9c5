/*
 * Polls usage events on the main thread once a second, from onCreate until onDestroy, and watches
 * for an activity resume by the current default home app. When it sees one, it brings
 * UpdateCompleteActivity to the front. mLastCheckTime is shared by onCreate and each poll. Each
 * query covers only the time since the previous poll, so an event is never handled twice and
 * events from before the service started are never read.
 */
package com.ixlalor.opbackup.service;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.ixlalor.opbackup.updatewizard.UpdateCompleteActivity;
import com.ixlalor.opbackup.utils.CommonUtils;

/**
 * Runs while a ringing call has taken the post-update wizard's overlay down (BaseWizardActivity
 * starts it on ringing and stops it when the call is idle again). It watches which apps are opened
 * meanwhile; when the home screen is opened, the wizard screen is brought back to the front, so the
 * desktop is not reached before the wizard has ended.
 */
public class MonitorOpenedAppService extends Service {

    private static final String TAG = "MonitorOpenedAppService";
    /**
     * Delay before the first poll and between polls, in milliseconds.
     */
    private static final long CHECK_INTERVAL_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private UsageStatsManager mUsageStatsManager;
    /**
     * Start of the next query window; it moves forward on every poll.
     */
    private long mLastCheckTime;

    private final Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkOpenedApps();
            // The runnable reposts itself, so polling goes on until onDestroy removes it.
            mHandler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mUsageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        // Starting the window at creation ignores home launches that happened before the service
        // existed.
        mLastCheckTime = System.currentTimeMillis();
        mHandler.postDelayed(mCheckRunnable, CHECK_INTERVAL_MS);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Without this, the self-reposting runnable would keep polling after the service is gone.
        mHandler.removeCallbacks(mCheckRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started and stopped.
        return null;
    }

    private void checkOpenedApps() {
        long now = System.currentTimeMillis();
        UsageEvents events = mUsageStatsManager.queryEvents(mLastCheckTime, now);
        // The window moves forward before the null check, so a window whose query returned null is
        // never queried again.
        mLastCheckTime = now;
        if (events == null) {
            return;
        }
        // The home app is resolved on every poll, so a change of default launcher is picked up.
        String homePackage = getHomePackage();
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // Only resumes count; pauses and other event types in the window are skipped.
            if (event.getEventType() != UsageEvents.Event.ACTIVITY_RESUMED) {
                continue;
            }
            Log.d(TAG, "opened app:" + event.getPackageName());
            // If no home activity resolves, homePackage is null and equals returns false, so
            // nothing is relaunched.
            if (event.getPackageName().equals(homePackage)) {
                Log.d(TAG, "home opened, bring the wizard back");
                Intent intent = new Intent(this, UpdateCompleteActivity.class);
                // NEW_TASK is needed to start an activity from a service context. REORDER_TO_FRONT
                // brings an existing UpdateCompleteActivity forward instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                // Stops at the first home resume. The window has already moved on, so later events
                // in it are dropped.
                return;
            }
        }
    }

    private String getHomePackage() {
        ResolveInfo info = getPackageManager().resolveActivity(CommonUtils.getHomeIntent(), 0);
        // Returns null when nothing resolves for the home intent or the result has no activity
        // info.
        return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
    }
}
