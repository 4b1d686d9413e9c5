/*
 * Switch preference that adjusts its row after the base class binds it, depending on
 * isCompactLayout. In the full layout, the left part wraps its content, the top spacer is shown
 * and a bottom padding is read from resources. In the compact layout, the right part is centered
 * vertically with no top margin. The constructors chain to the four-argument one, which resolves
 * the style attribute and keeps the context for reading that dimension.
 */
package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlalor.lib.preference.SwitchPreference;
import com.ixlalor.lib.widget.util.ThemeUtils;
import com.ixlalor.resources.R;

/**
 * The OPDividerSwitchPreference provides a toggle-able switch option.
 * {@hide}
 */
public class OPDividerSwitchPreference extends SwitchPreference {

    /**
     * Used only to read the bottom padding dimension during binding.
     */
    private final Context context;

    public OPDividerSwitchPreference(Context context) {
        this(context, null);
    }

    public OPDividerSwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.op_dividerSwitchPreferenceStyle);
    }

    public OPDividerSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.OnePlus_DeviceDefault_Preference_Material_DividerSwitchPreference);
    }

    public OPDividerSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, ThemeUtils.resolveDefStyleAttr(context, defStyleAttr), defStyleRes);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Either view may be absent from the inflated layout, so each one is null-checked. If a
        // view is missing, that part keeps whatever the base class bound.
        View leftLayout = view.findViewById(R.id.left_layout);
        View rightLayout = view.findViewById(R.id.right_layout);
        if (!isCompactLayout()) {
            if (leftLayout != null) {
                View topSpace = view.findViewById(R.id.top_space);
                // The cast assumes the left part's parent gives it LinearLayout params; params of
                // any other type throw ClassCastException here.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
                if (params != null) {
                    if (topSpace != null) {
                        topSpace.setVisibility(View.VISIBLE);
                    }
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // setPadding replaces all four paddings, so any left, top or right padding
                    // from the layout becomes zero.
                    leftLayout.setPadding(0, 0, 0,
                            context.getResources().getDimensionPixelOffset(R.dimen.op_preference_divider_switch_bottom_padding));
                    leftLayout.setLayoutParams(params);
                }
            }
        } else {
            // Center the right part vertically.
            if (rightLayout != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rightLayout.getLayoutParams();
                if (params != null) {
                    params.gravity = Gravity.CENTER_VERTICAL;
                    params.topMargin = 0;
                    rightLayout.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * The empty body means that whatever the base SwitchPreference does in this method is skipped
     * for this class.
     */
    @Override
    protected void suppressDefaultLayout() {
    }
}
