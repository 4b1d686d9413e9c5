/*
 * Holds two compile-time boolean switches: production is on and debug is off.
 */
package com.ixlalor.opbackup.utils;

public class BuildFlags {

    public static final boolean PRODUCTION_ENABLED = true;
    public static final boolean DEBUG_ENABLED = false;

}
