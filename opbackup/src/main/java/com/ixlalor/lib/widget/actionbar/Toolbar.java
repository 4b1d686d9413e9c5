/*
 * Each constructor only forwards to android.widget.Toolbar, so an instance behaves exactly like
 * the framework bar and can be used wherever that type is expected.
 */
package com.ixlalor.lib.widget.actionbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The library's tool bar: the framework Toolbar, so screens can pass it to
 * Activity.setActionBar.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
