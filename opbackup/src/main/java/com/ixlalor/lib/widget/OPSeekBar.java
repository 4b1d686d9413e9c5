/*
 * A seek bar that passes progress changes and the start and end of touch tracking to one optional
 * listener, letting the base class handle each event before the listener is called. The
 * constructor chain fills in a default style attribute and style resource, and passes the
 * attribute through ThemeUtils.resolveDefStyleAttr before the base constructor gets it.
 */
package com.ixlalor.lib.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.ixlalor.lib.widget.util.ThemeUtils;
import com.ixlalor.res.R;

public class OPSeekBar extends OPAbsSeekBar {

    public interface OnSeekBarChangeListener {

        void onProgressChanged(OPSeekBar seekbar, int progress, boolean fromUser);

        void onStartTrackingTouch(OPSeekBar seekbar);

        void onStopTrackingTouch(OPSeekBar seekbar);
    }

    public OPSeekBar(Context context) {
        this(context, null);
    }

    public OPSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.OPSeekBarStyle);
    }

    public OPSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Oneplus_DeviceDefault_Widget_Material_SeekBar);
    }

    public OPSeekBar(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, ThemeUtils.resolveDefStyleAttr(context, defStyleAttr), defStyleRes);
    }

    /**
     * Holds at most one listener. Setting a new one replaces the old one, and null turns callbacks
     * off, since each hook checks for null.
     */
    private OnSeekBarChangeListener listener;

    @Override
    void onProgressRefresh(float scale, boolean fromUser, int progress) {
        // The base handling runs first and the listener is called after it, with the same progress
        // and fromUser values.
        super.onProgressRefresh(scale, fromUser, progress);
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
         this.listener = l;
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return OPSeekBar.class.getName();
    }

    @Override
    void onStartTrackingTouch() {
        super.onStartTrackingTouch();
        if (listener != null) {
            listener.onStartTrackingTouch(this);
        }
    }

    @Override
    void onStopTrackingTouch() {
        super.onStopTrackingTouch();
        if (listener != null) {
            listener.onStopTrackingTouch(this);
        }
    }

}
