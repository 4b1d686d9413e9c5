/*
 * Every constructor forwards its arguments unchanged to CheckBox, so checked state, listeners and
 * styling all come from the framework class and the layout attributes.
 */
package com.ixlalor.lib.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The library's check box: the framework CheckBox, under the name layouts and screens use.
 */
public class OPCheckBox extends CheckBox {

    public OPCheckBox(Context context) {
        super(context);
    }

    public OPCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OPCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
