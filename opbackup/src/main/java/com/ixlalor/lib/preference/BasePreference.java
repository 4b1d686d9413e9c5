package com.ixlalor.lib.preference;

/**
 * Common base of the library's preference types; it holds no state of its own.
 */
public abstract class BasePreference {
}
