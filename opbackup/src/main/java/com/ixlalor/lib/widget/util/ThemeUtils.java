package com.ixlalor.lib.widget.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Theme helpers of the library's widgets.
 */
public class ThemeUtils {

    /**
     * Returns defStyleAttr when the context's theme sets it, else 0, so that the caller's default
     * style resource applies.
     */
    public static int resolveDefStyleAttr(Context context, int defStyleAttr) {
        if (defStyleAttr == 0) {
            return 0;
        }
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(defStyleAttr, value, true) ? defStyleAttr : 0;
    }
}
