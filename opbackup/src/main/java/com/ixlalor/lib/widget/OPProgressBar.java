/*
 * Adds no behaviour: each constructor passes its arguments unchanged to ProgressBar, and the
 * two-argument one is the constructor layout inflation calls.
 */
package com.ixlalor.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The library's progress bar: the framework ProgressBar, under the name layouts use.
 */
public class OPProgressBar extends ProgressBar {

    public OPProgressBar(Context context) {
        super(context);
    }

    public OPProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OPProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
