/*
 * Pauses the download whenever connectivity changes to anything other than Wi-Fi. It also tells
 * ScreenProcessor whether the network allows a download. Connectivity callbacks arrive only
 * between start() and stop().
 */
package com.ixlalor.opbackup.download.processor;

import android.content.Context;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.utils.NetworkUtils;

public class NetworkProcessor extends BaseProcessor {
    private NetworkMonitor monitor;
    private NetworkUtils networkUtils;
    /**
     * Last type the listener saw, used only for its log line. isNetworkAllowed() queries the type
     * again.
     */
    private int networkType;
    private ProcessorManager host;

    public NetworkProcessor(ProcessorManager host, Context context) {
        this.host = host;
        // connectivityListener is a field initializer. Java runs it before this constructor body,
        // so the listener is non-null when it is passed here.
        monitor = new NetworkMonitor(context, connectivityListener);
        networkUtils = new NetworkUtils(context);
    }

    @Override
    public void start() {
        if (isEnabled()) {
            monitor.register();
        }
    }

    @Override
    public void stop() {
        if (isEnabled()) {
            monitor.unregister();
        }
    }

    private NetworkMonitor.ConnectivityListener connectivityListener = new NetworkMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged() {
            networkType = networkUtils.getNetworkType();
            Logger.log(TAG, "onConnectChange Type:%d", networkType);
            // Any type other than Wi-Fi pauses a running download. isNetworkAllowed accepts only
            // this same type.
            if (networkType != NetworkUtils.NETWORK_TYPE_WIFI) {
                pauseDownload();
            }
        }
    };

    /**
     * Requires both an available network and Wi-Fi.
     */
    public boolean isNetworkAllowed() {
        // Both values are read before any test. When the network is unavailable, the type that was
        // read plays no part.
        boolean netConnected = networkUtils.isNetworkAvailable();
        int netType = networkUtils.getNetworkType();
        if (!netConnected) {
            return false;
        }
        return (netType == NetworkUtils.NETWORK_TYPE_WIFI);
    }
}
