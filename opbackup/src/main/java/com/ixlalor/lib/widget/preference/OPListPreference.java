/*
 * List preference that only supplies theme defaults, through a chain of constructors ending at the
 * four-argument one.
 */
package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import android.preference.ListPreference;
import com.ixlalor.lib.widget.util.ThemeUtils;
import com.ixlalor.resources.R;

/**
 * OPP的List Preference
 */

public class OPListPreference extends ListPreference{

    public OPListPreference(Context context) {
        this(context, null);
    }

    public OPListPreference(Context context, AttributeSet attributeSet) {
        // This path uses the dialog preference style attribute, and next the plain preference
        // style, rather than list-specific ones. The attribute is resolved through ThemeUtils in
        // the last constructor.
        this(context, attributeSet, R.attr.op_dialogPreferenceStyle);
    }

    public OPListPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, R.style.OnePlus_DeviceDefault_Preference_Material);
    }

    public OPListPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, ThemeUtils.resolveDefStyleAttr(context, defStyleAttr), defStyleRes);
    }
}
