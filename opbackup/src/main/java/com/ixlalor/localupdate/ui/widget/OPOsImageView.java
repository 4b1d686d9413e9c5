/*
 * Picks one of four drawables from two checks, whether the China SKU check passes and whether dark
 * mode is on, and sets it as this view's image. Each constructor calls updateImageResource right
 * after super, so the choice is made only when the view is built.
 */
package com.ixlalor.localupdate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlalor.localupdate.OTApplication;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.R;

/**
 * A {@link ImageView} which shows different images on different OS version and theme.
 */
public class OPOsImageView extends ImageView {

    public OPOsImageView(final Context context) {
        super(context);
        updateImageResource();
    }

    public OPOsImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        updateImageResource();
    }

    public OPOsImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        updateImageResource();
    }

    /**
     * Updates OS image resource according to current OS version and theme.
     */
    private void updateImageResource() {
        final boolean isHydrogenOs = CommonUtils.isSkuChina();
        // Dark mode is read from the application context, not from the context passed to the view.
        // For example, a China SKU with dark mode off gets ic_hydrogen_os_light.
        final boolean isDarkTheme = CommonUtils.isDarkMode(OTApplication.getAppContext());
        setImageResource(isHydrogenOs ?
                         (isDarkTheme ? R.drawable.ic_hydrogen_os_dark : R.drawable.ic_hydrogen_os_light) :
                         (isDarkTheme ? R.drawable.ic_oxygen_os_dark : R.drawable.ic_oxygen_os_light));
    }

}
