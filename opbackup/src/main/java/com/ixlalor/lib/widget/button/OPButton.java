/*
 * Nothing is overridden; the three constructors pass context, attributes and default style
 * straight to Button, so all styling comes from those attributes.
 */
package com.ixlalor.lib.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The library's button: the framework Button, under the name layouts and screens use.
 */
public class OPButton extends Button {

    public OPButton(Context context) {
        super(context);
    }

    public OPButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OPButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
