/*
 * A static front over android.util.Log, with a global switch and a minimum level held in volatile
 * fields so that a configure call on any thread is seen by later calls. Every public method
 * funnels into println, which filters and formats.
 */
package com.ixlalor.framework.log;

import android.util.Log;

import java.util.Locale;

/**
 * The one logger of the apps: a tag, a printf-style message with its arguments, and a level.
 * Messages go to {@link android.util.Log}; {@link #configure} switches them on or off and sets the
 * lowest level that is written.
 */
public final class Logger {

    private static volatile boolean sEnabled = true;
    private static volatile int sMinLevel = Log.VERBOSE;

    private Logger() {
    }

    public static void configure(boolean enabled, int minLevel) {
        sEnabled = enabled;
        sMinLevel = minLevel;
    }

    public static void log(String tag, String format, Object... args) {
        // Same level as debug.
        println(Log.DEBUG, tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        println(Log.DEBUG, tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        println(Log.INFO, tag, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        println(Log.WARN, tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        println(Log.ERROR, tag, format, args);
    }

    private static void println(int priority, String tag, String format, Object[] args) {
        // Levels are the Log constants, so configure(true, Log.INFO) drops log and debug calls but
        // keeps info, warn and error.
        if (!sEnabled || priority < sMinLevel) {
            return;
        }
        // With no arguments the format is written as it is, so a literal % needs no escaping, and
        // a null format prints null; otherwise debug(t, "%d files", 3) writes 3 files, using
        // Locale.US so the output does not vary with the device locale.
        String message = args == null || args.length == 0 || format == null
                ? String.valueOf(format) : String.format(Locale.US, format, args);
        Log.println(priority, tag, message);
    }
}
