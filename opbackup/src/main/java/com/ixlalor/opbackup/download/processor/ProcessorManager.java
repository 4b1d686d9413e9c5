/*
 * Creates and owns the four download processors, and starts or stops them together in a fixed
 * order. Each processor gets this manager as host, which lets ScreenProcessor query the network
 * and battery processors before it downloads.
 */
package com.ixlalor.opbackup.download.processor;

import android.content.Context;

public class ProcessorManager {
    private BatteryProcessor batteryProcessor;
    private NetworkProcessor networkProcessor;
    private ScreenProcessor screenProcessor;
    private ShutdownProcessor shutdownProcessor;

    /**
     * Building the manager already has an effect: the ScreenProcessor constructor registers its
     * EventBus listener here, before startAll() runs.
     */
    public ProcessorManager(Context context) {
        batteryProcessor = new BatteryProcessor(this, context);
        networkProcessor = new NetworkProcessor(this, context);
        screenProcessor = new ScreenProcessor(this, context);
        shutdownProcessor = new ShutdownProcessor(this, context);
    }

    public BatteryProcessor getBatteryProcessor() {
        return batteryProcessor;
    }

    public NetworkProcessor getNetworkProcessor() {
        return networkProcessor;
    }

    public ScreenProcessor getScreenProcessor() {
        return screenProcessor;
    }

    public ShutdownProcessor getShutdownProcessor() {
        return shutdownProcessor;
    }

    public void startAll() {
        batteryProcessor.start();
        networkProcessor.start();
        screenProcessor.start();
        shutdownProcessor.start();
    }

    public void stopAll() {
        batteryProcessor.stop();
        networkProcessor.stop();
        screenProcessor.stop();
        shutdownProcessor.stop();
    }
}
