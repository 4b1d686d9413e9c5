/*
 * Forwards the system shutdown broadcast to a listener through a receiver registered at runtime on
 * the given context. With no listener set, the broadcast is ignored.
 */
package com.ixlalor.opbackup.download.processor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ShutdownMonitor {
    private Context context;
    private ShutdownReceiver receiver;
    private IntentFilter filter;
    private ShutdownListener listener;

    private class ShutdownReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                listener.onShutdown();
            }
        }
    }

    public ShutdownMonitor(Context context) {
        this.context = context;
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        receiver = new ShutdownReceiver();
    }

    /**
     * Same as the other constructor, but the listener is set up front. setListener can replace it
     * later.
     */
    public ShutdownMonitor(Context context, ShutdownListener listener) {
        this.context = context;
        this.listener = listener;
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        receiver = new ShutdownReceiver();
    }

    public void setListener(ShutdownListener listener) {
        this.listener = listener;
    }

    public void register() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Throws IllegalArgumentException unless register() was called first.
     */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * A single callback with no arguments, because the broadcast's contents are not passed on.
     */
    public interface ShutdownListener {
        void onShutdown();
    }
}
