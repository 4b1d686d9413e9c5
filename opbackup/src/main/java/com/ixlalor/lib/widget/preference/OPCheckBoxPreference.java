/*
 * Check-box preference that differs from CheckBoxPreference only in how it is constructed. Each
 * shorter constructor fills in one missing argument, first the theme attribute and then the
 * default style, until the four-argument constructor is reached. That constructor resolves the
 * attribute through ThemeUtils and passes it to the base class. It then sets a boolean field
 * declared on Preference to true through reflection.
 */
package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import com.ixlalor.lib.widget.util.ThemeUtils;
import com.ixlalor.resources.R;

import java.lang.reflect.Field;

/**
 * OPP的CheckBox Preference
 */

public class OPCheckBoxPreference extends CheckBoxPreference {

    public OPCheckBoxPreference(Context context) {
        this(context, null);
    }

    public OPCheckBoxPreference(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.op_checkBoxPreferenceStyle);
    }

    public OPCheckBoxPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, R.style.OnePlus_DeviceDefault_Preference_Material_CheckBoxPreference);
    }

    public OPCheckBoxPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, ThemeUtils.resolveDefStyleAttr(context, defStyleAttr), defStyleRes);
        setInternalFlag(true);
    }

    // Sets the base class's private flag field through reflection.
    private void setInternalFlag(boolean flag) {
        try {
            // The lookup searches only fields declared on Preference itself. If the field is
            // missing or cannot be set, the stack trace is printed and construction still
            // completes.
            Field field = Preference.class.getDeclaredField("I");
            field.setAccessible(true);
            field.setBoolean(this, flag);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
