/*
 * Holds fixed defaults in the nested Defaults class: a false flag and the region code "US".
 */
package com.ixlalor.opbackup.utils;

/**
 * Default configuration values.
 */
public class DefaultConfig {
    public static class Defaults {

        public static final boolean FLAG_DEFAULT = false;

        public static final String DEFAULT_REGION = "US";
    }
}
