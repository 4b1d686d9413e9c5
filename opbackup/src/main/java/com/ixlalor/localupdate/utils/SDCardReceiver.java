/*
 * Turns SD card broadcasts into a single mounted-or-not boolean for registered listeners. The
 * system may build its own receiver through the public constructor, so onReceive always reads
 * listeners from the shared getInstance() object, and callers must register there. Unmounted maps
 * to false, mounted to true, and the MediaTek swap action to its SD_EXIST extra; any other action
 * is only logged.
 */
package com.ixlalor.localupdate.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlalor.framework.log.Logger;

import java.util.HashSet;

public class SDCardReceiver extends BroadcastReceiver {

    private final String tag = "OPBackup_SDCardReceiver";
    /**
     * Created lazily by getInstance; other instances may still exist.
     */
    private static SDCardReceiver sInstance;
    /**
     * Null until the first addListener; while null, every broadcast is only logged.
     */
    private HashSet<SDCardListener> listeners;

    public SDCardReceiver() {
    }

    public static SDCardReceiver getInstance() {
        if (sInstance == null) {
            sInstance = new SDCardReceiver();
        }
        return sInstance;
    }

    public interface SDCardListener {
        void onMountStateChanged(boolean mount);
    }

    /**
     * Listeners are kept on the shared instance, where onReceive reads them.
     */
    public void addListener(SDCardListener listener) {
        if (listeners == null) {
            listeners = new HashSet<>();
        }
        listeners.add(listener);
    }

    public void removeListener(SDCardListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean exist;
        Logger.warn(tag,"  SDCardReceiver -> onReceive: " + action);

        // Using the shared instance lets listeners be found even when this broadcast arrived on a
        // different receiver object.
        SDCardReceiver receiver = SDCardReceiver.getInstance();

        if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            if (receiver.listeners != null) {
                for (SDCardListener l : receiver.listeners)
                    l.onMountStateChanged(false);
            }
        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            if (receiver.listeners != null) {
                for (SDCardListener l : receiver.listeners)
                    l.onMountStateChanged(true);
            }
        } else {
            // MediaTek broadcast carrying whether the SD card is present
            if (action.equals("com.mediatek.SD_SWAP")) {
                // If the extra is absent, the card is reported as not present (false).
                exist = intent.getBooleanExtra("SD_EXIST", false);
                if (receiver.listeners != null) {
                    for (SDCardListener l : receiver.listeners)
                        l.onMountStateChanged(exist);
                }
            }
        }
    }
}
