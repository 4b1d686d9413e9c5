/*
 * Plain preference that only supplies theme defaults. Its constructors chain down to the
 * four-argument one, which hands the resolved style attribute and the default style to Preference.
 * OPSeekBarPreference builds on this chain.
 */
package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import android.preference.Preference;
import com.ixlalor.lib.widget.util.ThemeUtils;
import com.ixlalor.resources.R;

/**
 * OPP的Preference
 */

public class OPPreference extends Preference{

    public OPPreference(Context context) {
        this(context, null);
    }

    public OPPreference(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.op_preferenceStyle);
    }

    public OPPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, R.style.OnePlus_DeviceDefault_Preference_Material);
    }

    /**
     * ThemeUtils resolves the attribute with the given context, and the result is what Preference
     * receives.
     */
    public OPPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, ThemeUtils.resolveDefStyleAttr(context, defStyleAttr), defStyleRes);
    }
}
