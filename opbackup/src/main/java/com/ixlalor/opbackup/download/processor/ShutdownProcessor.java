/*
 * The constructor hands shutdownListener to a ShutdownMonitor, and start registers it while stop
 * unregisters it, both only when isEnabled is true, so each start should be matched by one stop.
 */
package com.ixlalor.opbackup.download.processor;

import android.content.Context;

import com.ixlalor.framework.log.Logger;

/**
 * Pauses a running download on device shutdown, under the same conditions as pauseDownload.
 */
public class ShutdownProcessor extends BaseProcessor {
    private ShutdownMonitor shutdownMonitor;
    private ProcessorManager processorManager;

    /**
     * Field initializers run before the constructor body, so this listener already exists when it
     * is passed to ShutdownMonitor below.
     */
    private ShutdownMonitor.ShutdownListener shutdownListener = new ShutdownMonitor.ShutdownListener() {
        @Override
        public void onShutdown() {
            Logger.log(TAG, "ShutDown");
            pauseDownload();
        }
    };

    public ShutdownProcessor(ProcessorManager processorManager, Context context) {
        this.processorManager = processorManager;
        shutdownMonitor = new ShutdownMonitor(context, shutdownListener);
    }

    @Override
    public void start() {
        if (isEnabled()) {
            shutdownMonitor.register();
        }
    }

    @Override
    public void stop() {
        if (isEnabled()) {
            shutdownMonitor.unregister();
        }
    }
}
