/*
 * Watches battery broadcasts through a receiver registered at runtime on the given context. Each
 * broadcast updates the application's low-battery flag, then hands the raw level, scale and status
 * to the listener, if one is set.
 */
package com.ixlalor.opbackup.download.processor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.utils.CommonUtils;

public class BatteryMonitor {
    /**
     * Percent below which the application is marked low on battery. A percent of exactly 20 counts
     * as not low.
     */
    private static int LOW_LEVEL_PERCENT = 20;
    private Context context;
    private BatteryReceiver receiver;
    private IntentFilter filter;
    private BatteryListener listener;

    @SuppressLint("InlinedApi")
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras come back as -1. The listener gets level and scale as read, and only
            // the low-battery flag uses the converted percent.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int percent = CommonUtils.getPercent(level, scale);
            // Every broadcast calls setBatteryLow: true below 20 percent, false otherwise.
            if (percent < LOW_LEVEL_PERCENT) {
                ((OTApplication) OTApplication.getContext()).setBatteryLow(true);
            } else {
                ((OTApplication) OTApplication.getContext()).setBatteryLow(false);
            }

            if (listener != null) {
                listener.onBatteryChanged(level, scale, status);
            }
        }
    }

    public BatteryMonitor(Context context) {
        this.context = context;
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        receiver = new BatteryReceiver();
    }

    /**
     * The listener can be passed here or set later with setListener. A broadcast that arrives with
     * no listener only updates the low-battery flag.
     */
    public BatteryMonitor(Context context, BatteryListener listener) {
        this.context = context;
        this.listener = listener;
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        receiver = new BatteryReceiver();
    }

    public void setListener(BatteryListener listener) {
        this.listener = listener;
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
     * state at once rather than waiting for a change.
     */
    public void register() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Must follow register(). Unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    public interface BatteryListener {
        void onBatteryChanged(int level, int scale, int status);
    }
}
