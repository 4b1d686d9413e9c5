/*
 * Holds the shared default transition curve and a helper that changes a view's layer type only
 * when needed.
 */
package com.ixlalor.lib.util;

import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.PathInterpolator;

/**
 * Animation helpers of the library's transitions.
 */
public class AnimUtils {

    /**
     * Standard ease-in-out curve, used when a transition names no interpolator.
     */
    public static final TimeInterpolator DEFAULT_INTERPOLATOR = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    /**
     * Puts the view on the given layer type unless it already is.
     */
    public static void applyLayerType(View view, int layerType) {
        // Skipping an unchanged type avoids a redundant setLayerType call; the null paint means no
        // layer paint is set.
        if (view.getLayerType() != layerType) {
            view.setLayerType(layerType, null);
        }
    }
}
