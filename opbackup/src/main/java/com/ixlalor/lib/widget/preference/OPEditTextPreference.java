/*
 * Text-entry preference that only supplies theme defaults. Each shorter constructor adds one
 * missing argument until the four-argument constructor passes them all to EditTextPreference.
 */
package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import android.preference.EditTextPreference;
import com.ixlalor.lib.widget.util.ThemeUtils;
import com.ixlalor.resources.R;

/**
 * OPP的EditText Preference
 */

public class OPEditTextPreference extends EditTextPreference {

    public OPEditTextPreference(Context context) {
        this(context, null);
    }

    public OPEditTextPreference(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.op_editTextPreferenceStyle);
    }

    public OPEditTextPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, R.style.OnePlus_DeviceDefault_Preference_Material_DialogPreference_EditTextPreference);
    }

    /**
     * Only the attribute goes through ThemeUtils. A caller that passes its own defStyleRes
     * bypasses the default style chosen in the three-argument constructor.
     */
    public OPEditTextPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, ThemeUtils.resolveDefStyleAttr(context, defStyleAttr), defStyleRes);
    }
}
