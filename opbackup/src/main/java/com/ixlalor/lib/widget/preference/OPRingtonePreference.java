/*
 * Ringtone preference that only supplies theme defaults. The constructors are listed from longest
 * to shortest, but each one still calls the next longer one until the four-argument constructor
 * passes the resolved style attribute to RingtonePreference.
 */
package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import android.preference.RingtonePreference;
import com.ixlalor.lib.widget.util.ThemeUtils;
import com.ixlalor.resources.R;

/**
 * OPP的Ringtone Preference
 */

public class OPRingtonePreference extends RingtonePreference {

    public OPRingtonePreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, ThemeUtils.resolveDefStyleAttr(context, defStyleAttr), defStyleRes);
    }

    public OPRingtonePreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, R.style.OnePlus_DeviceDefault_Preference_Material_RingtonePreference);
    }

    public OPRingtonePreference(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.op_ringtonePreferenceStyle);
    }

    /**
     * With a null attribute set, every value comes from the style attribute and default style
     * added further down the chain.
     */
    public OPRingtonePreference(Context context) {
        this(context, null);
    }
}
