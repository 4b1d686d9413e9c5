/*
 * Category used as a blank top row. Each constructor calls the matching PreferenceCategory
 * constructor directly, with no ThemeUtils step, and then sets the blank layout.
 */
package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import android.preference.PreferenceCategory;
import com.ixlalor.resources.R;

/**
 * The Blank Preference Top blank.
 *
 * @hide
 */
public class OPPreferenceTopBlank extends PreferenceCategory {

    private Context context;

    public OPPreferenceTopBlank(Context context) {
        super(context);
        setupBlank(context);
    }

    public OPPreferenceTopBlank(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupBlank(context);
    }

    public OPPreferenceTopBlank(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupBlank(context);
    }

    /**
     * This runs after super, so the blank layout replaces any layout from attributes or styles.
     * The stored context is not read anywhere else in this class.
     */
    private void setupBlank(Context context) {
        this.context = context;
        setLayoutResource(R.layout.op_ctrl_preference_blank);
    }
}
