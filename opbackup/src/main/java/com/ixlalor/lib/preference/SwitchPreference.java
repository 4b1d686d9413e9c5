/*
 * Subclasses the framework SwitchPreference to add two hooks: isCompactLayout reports whether a
 * row shows only its title, and suppressDefaultLayout is an empty override point.
 */
package com.ixlalor.lib.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * The framework SwitchPreference with the layout hooks of the library's switch rows.
 */
public class SwitchPreference extends android.preference.SwitchPreference {

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * A row is compact when it shows only its title: no summary for the current state.
     */
    protected boolean isCompactLayout() {
        // Picks the summary for the current state; for example, checked with summaryOn "Enabled"
        // is not compact, while checked with no summaryOn and no plain summary is.
        CharSequence stateSummary = isChecked() ? getSummaryOn() : getSummaryOff();
        return TextUtils.isEmpty(stateSummary) && TextUtils.isEmpty(getSummary());
    }

    /**
     * Hook for rows that lay themselves out; the framework layout needs nothing here.
     */
    protected void suppressDefaultLayout() {
    }
}
