package com.ixlalor.lib.widget.preference;

import com.ixlalor.lib.preference.BasePreference;

/**
 * Base class for OP preferences.
 *
 * @hide
 */
public abstract class OPBasePreference extends BasePreference {
}
