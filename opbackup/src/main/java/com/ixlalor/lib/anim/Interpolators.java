package com.ixlalor.lib.anim;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Interpolators of the library's widget animations.
 */
public class Interpolators {

    /**
     * Curve of the grid item's check scale animation.
     */
    public static final Interpolator SCALE = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
}
