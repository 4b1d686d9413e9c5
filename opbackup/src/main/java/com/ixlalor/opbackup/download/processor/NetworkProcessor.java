package com.ixlalor.opbackup.download.processor;

import android.content.Context;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.utils.NetworkUtils;

/**
 * Pauses downloads on connectivity changes and answers whether the current network allows
 * downloading.
 */
public class NetworkProcessor extends BaseProcessor {
    private NetworkMonitor monitor;
    private NetworkUtils networkInfo;
    private int networkType;
    private ProcessorManager host;

    public NetworkProcessor(ProcessorManager host, Context context) {
        this.host = host;
        monitor = new NetworkMonitor(context, connectivityListener);
        networkInfo = new NetworkUtils(context);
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
            networkType = networkInfo.getNetworkType();
            Logger.log(TAG, "onConnectChange Type:%d", networkType);
            // Any type other than 1 pauses a running download. isNetworkAllowed accepts only this
            // same type.
            if (networkType != 1) {
                pauseDownload();
            }
        }
    };

    /**
     * Requires both an available network and type 1.
     */
    public boolean isNetworkAllowed() {
        boolean netConnected = networkInfo.isNetworkAvailable();
        int netType = networkInfo.getNetworkType();
        if (!netConnected) {
            return false;
        }
        return (netType == 1);
    }
}
