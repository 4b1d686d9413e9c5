/*
 * Dialog preference that only supplies theme defaults. Each shorter constructor adds the next
 * missing argument, a style attribute and then a default style, until the four-argument
 * constructor is reached.
 */
package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import android.preference.DialogPreference;
import com.ixlalor.lib.widget.util.ThemeUtils;
import com.ixlalor.resources.R;

/**
 * OPP的Dialog Preference
 */

public class OPDialogPreference extends DialogPreference {

    public OPDialogPreference(Context context) {
        this(context, null);
    }

    public OPDialogPreference(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.op_dialogPreferenceStyle);
    }

    public OPDialogPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, R.style.OnePlus_DeviceDefault_Preference_Material_DialogPreference);
    }

    /**
     * The style attribute is resolved through ThemeUtils before it reaches DialogPreference, and
     * the style resource is passed on as given.
     */
    public OPDialogPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, ThemeUtils.resolveDefStyleAttr(context, defStyleAttr), defStyleRes);
    }
}
