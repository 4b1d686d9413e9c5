/*
 * Singleton whose two event methods only print the event name, event data and app data to standard
 * output, ignoring the context argument.
 */
package net.oneplus.odm;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the vendor's analytics entry {@code net.oneplus.odm.OpDeviceManagerInjector}, which a
 * plain Android build lacks. The real one stores app events for the vendor's user-experience
 * program; this one is the sink of that data here: it prints every event it gets on standard
 * output, one line each, prefixed "[analytics]", with its parameters and the app data (app id).
 */
public class OpDeviceManagerInjector {
    private static final OpDeviceManagerInjector INSTANCE = new OpDeviceManagerInjector();

    private OpDeviceManagerInjector() {
    }

    public static OpDeviceManagerInjector getInstance() {
        return INSTANCE;
    }

    /** Keeps one app event with its parameters; appData names the app (its "appid"). */
    public void preserveAppData(Context context, String eventName, Map<String, String> eventData,
                                Map<String, String> appData) {
        System.out.println("[analytics] event " + eventName + " " + eventData + " app " + appData);
    }

    /** Same for an event that is sent at once rather than in the next batch. */
    public void preserveUrgentAppData(Context context, String eventName, Map<String, String> eventData,
                                      Map<String, String> appData) {
        System.out.println("[analytics] urgent event " + eventName + " " + eventData + " app " + appData);
    }
}
