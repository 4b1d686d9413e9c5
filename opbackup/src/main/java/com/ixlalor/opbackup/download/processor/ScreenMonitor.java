/*
 * Turns screen-on, screen-off and user-present broadcasts into listener calls, using one receiver
 * registered at runtime on the given context. The listener can be set at construction or later.
 * Broadcasts that arrive with no listener are ignored.
 */
package com.ixlalor.opbackup.download.processor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ScreenMonitor {
    private Context context;
    private ScreenReceiver receiver;
    private IntentFilter filter;
    private ScreenListener listener;

    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Dispatches on the action name, so one receiver serves all three actions added to the
            // filter.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (listener != null) {
                    listener.onScreenOn();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (listener != null) {
                    listener.onScreenOff();
                }
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                if (listener != null) {
                    listener.onUserPresent();
                }
            }
        }
    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, which is why
     * register() uses registerReceiver.
     */
    public ScreenMonitor(Context context) {
        this.context = context;
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        receiver = new ScreenReceiver();
    }

    public ScreenMonitor(Context context, ScreenListener listener) {
        this.context = context;
        this.listener = listener;
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        receiver = new ScreenReceiver();
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public void register() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Throws IllegalArgumentException if called without a matching register().
     */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * Implementations get one callback per matching broadcast. onUserPresent follows the user
     * getting past the keyguard.
     */
    public interface ScreenListener {
        void onScreenOn();
        void onScreenOff();
        void onUserPresent();
    }
}
