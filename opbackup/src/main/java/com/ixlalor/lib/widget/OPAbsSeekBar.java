/*
 * A SeekBar subclass that installs its own change listener in the constructor and turns its
 * callbacks into three package-private hooks. Subclasses in this package can react to progress and
 * drags without a listener of their own.
 */
package com.ixlalor.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Base of the library's seek bars: a framework SeekBar that calls the three hooks below as the
 * bar moves (the framework's own hooks are package-private in android.widget).
 */
public class OPAbsSeekBar extends SeekBar {

    public OPAbsSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // SeekBar holds one listener, so any later setOnSeekBarChangeListener call replaces this
        // one and the hooks stop firing.
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int range = getMax() - getMin();
                // For example, min 0, max 200 and progress 50 give 0.25; a zero range gives 0
                // instead of dividing by zero.
                float scale = range > 0 ? (progress - getMin()) / (float) range : 0f;
                onProgressRefresh(scale, fromUser, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                OPAbsSeekBar.this.onStartTrackingTouch();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                OPAbsSeekBar.this.onStopTrackingTouch();
            }
        });
    }

    /**
     * Called on every progress change; scale is the progress as a fraction of the range.
     */
    void onProgressRefresh(float scale, boolean fromUser, int progress) {
    }

    /**
     * Called when the user starts dragging the thumb.
     */
    void onStartTrackingTouch() {
    }

    /**
     * Called when the user lets go of the thumb.
     */
    void onStopTrackingTouch() {
    }
}
