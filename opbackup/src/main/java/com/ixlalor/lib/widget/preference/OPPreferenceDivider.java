/*
 * Category used as a divider row. Each constructor calls the matching PreferenceCategory
 * constructor directly, with no ThemeUtils step, and then sets the row layout.
 */
package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import android.preference.PreferenceCategory;
import com.ixlalor.resources.R;

/**
 * The Divider Preference provides a divider option.
 *
 * @hide
 */
public class OPPreferenceDivider extends PreferenceCategory {

    private Context context;

    public OPPreferenceDivider(Context context) {
        super(context);
        setupDivider(context);
    }

    public OPPreferenceDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDivider(context);
    }

    public OPPreferenceDivider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDivider(context);
    }

    /**
     * This runs after super, so the divider layout replaces any layout set through attributes or
     * styles. The stored context is not read anywhere else in this class.
     */
    private void setupDivider(Context context) {
        this.context = context;
        setLayoutResource(R.layout.op_ctrl_preference_divider);
    }
}
