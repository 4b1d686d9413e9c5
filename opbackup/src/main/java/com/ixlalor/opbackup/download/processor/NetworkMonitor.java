/*
 * Forwards connectivity-change broadcasts to a listener through a receiver registered at runtime
 * on the given context. The receiver ignores the broadcast's contents, so the listener must query
 * the network state itself.
 */
package com.ixlalor.opbackup.download.processor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class NetworkMonitor {
    private ConnectivityListener listener;
    private Context context;
    private IntentFilter filter;
    private ConnectivityReceiver receiver;

    /**
     * A broadcast that arrives while no listener is set is dropped.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                listener.onConnectivityChanged();
            }
        }
    }

    public NetworkMonitor(Context context) {
        this.context = context;
        filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new ConnectivityReceiver();
    }

    public NetworkMonitor(Context context, ConnectivityListener listener) {
        this.context = context;
        this.listener = listener;
        filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new ConnectivityReceiver();
    }

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    /**
     * Each register() needs a matching unregister(). Unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    public void register() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * Has a single callback with no arguments, because the receiver passes on nothing from the
     * intent.
     */
    public interface ConnectivityListener {
        void onConnectivityChanged();
    }
}
