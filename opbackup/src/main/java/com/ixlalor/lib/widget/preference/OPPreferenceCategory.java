/*
 * Preference category that only supplies theme defaults. The shorter constructors add the category
 * style attribute and then its default style, and the four-argument constructor passes both to
 * PreferenceCategory.
 */
package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import android.preference.PreferenceCategory;
import com.ixlalor.lib.widget.util.ThemeUtils;
import com.ixlalor.resources.R;

/**
 * OPP的Preference Category
 */

public class OPPreferenceCategory extends PreferenceCategory {

    public OPPreferenceCategory(Context context) {
        this(context, null);
    }

    public OPPreferenceCategory(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.op_preferenceCategoryStyle);
    }

    public OPPreferenceCategory(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, R.style.Oneplus_DeviceDefault_Preference_Material_Category);
    }

    /**
     * Because the attribute passes through ThemeUtils here, every constructor path gets the same
     * resolution.
     */
    public OPPreferenceCategory(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, ThemeUtils.resolveDefStyleAttr(context, defStyleAttr), defStyleRes);
    }
}
