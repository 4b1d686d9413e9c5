/*
 * Shows an image with a checkbox overlay as a grid item. It inflates both children into itself and
 * reads the image, scale type and corner mode from XML attributes. Checking the item through
 * setChecked or reset updates the checkbox and animates the image between full size and a reduced
 * scale. The corner mode decides whether both the frame and the image clip to a rounded rectangle,
 * whose radius comes from a dimension resource.
 */
package com.ixlalor.lib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.CompoundButton;

import com.ixlalor.lib.anim.Interpolators;
import com.ixlalor.lib.widget.button.OPCheckBox;
import com.ixlalor.res.R;

public class AnimationGriditemView extends FrameLayout {

    /**
     * Each constant's value matches its position in radiusModes, which is how an integer
     * radiusMode attribute maps back to a constant.
     */
    public enum RadiusMode {

        NONE(0),
        RADIUS(1);

        RadiusMode(int value) {
            this.value = value;
        }

        final int value;
    }

    private static final int radiusResId = R.dimen.oneplus_contorl_radius_r12;

    private static final int animDurationResId = R.integer.oneplus_contorl_time_part5;

    // Indexed by the value of the android:scaleType attribute.
    private static final ScaleType[] scaleTypes = new ScaleType[] {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };

    // Indexed by the value of the radiusMode attribute.
    private static final RadiusMode[] radiusModes = new RadiusMode[] {
            RadiusMode.NONE,
            RadiusMode.RADIUS
    };

    private ImageView mImageView;

    private OPCheckBox mCheckBox;

    /**
     * Starts as NONE, so setRadiusMode(NONE) does nothing and no outline is installed until RADIUS
     * is chosen.
     */
    private RadiusMode mRadiusMode = RadiusMode.NONE;

    private int mCornerRadius;

    private boolean mChecked;

    /**
     * Target scale for the image while checked; 0.7 shrinks a 100 px wide image to 70 px around
     * its pivot.
     */
    private float mCheckedScale = 0.7f;

    private Interpolator mInterpolator = Interpolators.SCALE;

    private int mAnimDuration;

    public AnimationGriditemView(Context context) {
        super(context);
        init(null);
    }

    public AnimationGriditemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AnimationGriditemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public AnimationGriditemView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Must run before any setter is used, because every setter dereferences the inflated children;
     * the radius and duration read here stay fixed for the view's lifetime.
     */
    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.op_animation_grid_list_item, this, true);
        mImageView = findViewById(R.id.grid_item_img);
        mCheckBox = findViewById(R.id.grid_item_checkbox);
        mCornerRadius = getResources().getDimensionPixelOffset(radiusResId);
        mAnimDuration = getResources().getInteger(animDurationResId);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AnimationGridItemView, 0, 0);
        Drawable drawable = a.getDrawable(R.styleable.AnimationGridItemView_android_src);
        if (drawable != null) {
            setImageDrawable(drawable);
        }

        // Defaults to 1, so with no attribute the image uses FIT_XY; a value of 6 selects
        // CENTER_CROP.
        int scaleType = a.getInt(R.styleable.AnimationGridItemView_android_scaleType, 1);
        if (scaleType >= 0) {
            mImageView.setScaleType(scaleTypes[scaleType]);
        }
        // Defaults to -1 so that an absent attribute skips setRadiusMode and the mode stays NONE.
        int radiusMode = a.getInt(R.styleable.AnimationGridItemView_radiusMode, -1);
        if (radiusMode >= 0) {
            setRadiusMode(radiusModes[radiusMode]);
        }
        a.recycle();
    }

    public void setImageDrawable(int res) {
        mImageView.setImageResource(res);
    }

    public void setImageDrawable(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    public void setScaleType(ScaleType st) {
        mImageView.setScaleType(st);
    }

    /**
     * The early return avoids rebuilding the outline providers when the mode is unchanged.
     */
    public void setRadiusMode(RadiusMode mode) {
        if (mRadiusMode == mode)
            return;
        mRadiusMode = mode;
        updateOutline();
    }

    /**
     * Acting only on a real change keeps repeated calls from restarting the scale animation; the
     * checkbox's listener is notified through the checkbox's own state change.
     */
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            mCheckBox.setChecked(mChecked);
            animateScale();
        }
    }

    /**
     * Unlike setChecked, this always pushes unchecked to the checkbox and restarts the animation
     * toward full scale, even when the item is already unchecked.
     */
    public void reset() {
        mChecked  = false;
        mCheckBox.setChecked(mChecked);
        animateScale();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {
        mCheckBox.setOnCheckedChangeListener(l);
    }

    /**
     * The frame and the image each get their own clip, so the image keeps rounded corners while it
     * is scaled down inside the frame; the BACKGROUND branch restores the outline taken from the
     * background drawable, with clipping turned off.
     */
    private void updateOutline() {
        if (mRadiusMode == RadiusMode.RADIUS) {
            setOutlineProvider(new RoundRectOutlineProvider(mCornerRadius));
            setClipToOutline(true);
            mImageView.setOutlineProvider(new RoundRectOutlineProvider(mCornerRadius));
            mImageView.setClipToOutline(true);
        } else {
            setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            setClipToOutline(false);
            mImageView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            mImageView.setClipToOutline(false);
        }
    }

    /**
     * The null check covers calls made before init has found the image view. Each new animate()
     * chain replaces any running scale animation, so quick toggling reverses from the current
     * scale.
     */
    private void animateScale() {
        if (mImageView == null) {
            return;
        }
        if (mChecked) {
            mImageView.animate()
                    .scaleX(mCheckedScale)
                    .scaleY(mCheckedScale)
                    .setDuration(mAnimDuration)
                    .setInterpolator(mInterpolator)
                    .start();
        } else {
            mImageView.animate()
                    .scaleX(1)
                    .scaleY(1)
                    .setDuration(mAnimDuration)
                    .setInterpolator(mInterpolator)
                    .start();
        }
    }

    private static class RoundRectOutlineProvider extends ViewOutlineProvider {

        private int radius;

        public RoundRectOutlineProvider(int r) {
            radius = r;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // Reads the size when the outline is requested, so a 200 by 120 px view gets a 200 by
            // 120 rounded rectangle with the fixed radius.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }
}
