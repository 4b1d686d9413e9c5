package com.ixlalor.lib.widget.preference;

import android.preference.PreferenceActivity;

/**
 * Base of the apps' settings screens: the framework PreferenceActivity, whose screens hold the
 * library's OP preference rows.
 */
public class OPPreferenceActivity extends PreferenceActivity {
}
