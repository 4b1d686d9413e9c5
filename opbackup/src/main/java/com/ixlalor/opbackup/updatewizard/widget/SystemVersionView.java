/*
 * Screen view shown after a system update. It inflates its layout, shows the display version text
 * from DeviceInfoUtils, and forwards taps on the skip and start buttons to a ButtonClickListener.
 * After the views are bound, it shrinks vertical spacing for short displays and large screen zoom
 * levels.
 */
package com.ixlalor.opbackup.updatewizard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.DeviceInfoUtils;

public class SystemVersionView extends RelativeLayout {
    private ButtonClickListener buttonClickListener;
    /**
     * Kept from the constructor because init and the margin helpers need it before any other
     * setup.
     */
    private Context context;

    public interface ButtonClickListener{
        void onSkip();
        void onStart();
    }

    private OPButton startButton;
    private OPButton skipButton;
    private View contentLayout;
    private TextView updateCompleteView;
    private TextView osVersionView;


    /**
     * Every constructor ends in init, so the layout and buttons are ready once construction
     * returns.
     */
    public SystemVersionView(Context context) {
        super(context);
        this.context = context;
        init();

    }

    public SystemVersionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SystemVersionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        // Inflated with this view as root and attached, so the findViewById calls below search the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.activity_system_version, this);
        String versionTip = DeviceInfoUtils.getDisplayVersion();
        contentLayout = findViewById(R.id.layout_content);
        updateCompleteView = findViewById(R.id.tv_update_complete);
        osVersionView = findViewById(R.id.tv_os_version);

        // When no version text is available, the text from the layout stays.
        if (versionTip != null) {
            osVersionView.setText(versionTip);
        }


        skipButton = findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setBtnClickListener is called are ignored.
                if (buttonClickListener != null) {
                    buttonClickListener.onSkip();
                }
            }
        });

        startButton = findViewById(R.id.btn_start);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonClickListener != null) {
                    buttonClickListener.onStart();
                }
            }
        });
        // Order matters: the fixed small-screen margins are set first and are then scaled by
        // adjustTopMargins.
        adjustForSmallScreen();

        adjustTopMargins();
    }

    public void setBtnClickListener(ButtonClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }


    /**
     * The two zoom checks are independent; if both hold, margins are divided by 4 and then by 2.
     * Integer division truncates, so 216 px becomes 54 under the largest zoom, and 13 px becomes
     * 3.
     */
    private void adjustTopMargins() {
        final LayoutParams updateLayoutParam = (LayoutParams) updateCompleteView.getLayoutParams();
        final LayoutParams versionLayoutParam = (LayoutParams) osVersionView.getLayoutParams();
        if (CommonUtils.isLargestScreenZoom(context)) {
            updateLayoutParam.topMargin = updateLayoutParam.topMargin / 4;
            versionLayoutParam.topMargin = versionLayoutParam.topMargin / 4;
        }
        if (CommonUtils.isSecondLastScreenZoom(context)) {
            updateLayoutParam.topMargin = updateLayoutParam.topMargin / 2;
            versionLayoutParam.topMargin = versionLayoutParam.topMargin / 2;
        }
        updateCompleteView.setLayoutParams(updateLayoutParam);
        osVersionView.setLayoutParams(versionLayoutParam);
        // Re-runs layout so the changed margins take effect.
        contentLayout.requestLayout();
    }

    private void adjustForSmallScreen() {
        final int displayHeightPixels = context.getResources().getDisplayMetrics().heightPixels;
        // Applies to display heights up to and including 1920 px. The image and the update text
        // then get fixed top margins of 100 dp and 72 dp, converted to pixels.
        if (displayHeightPixels <= 1920) {
            View img = findViewById(R.id.img_os);
            LayoutParams imgLayoutParams  = (LayoutParams) img.getLayoutParams();
            imgLayoutParams.topMargin = CommonUtils.dpToPx(context, 100);
            img.setLayoutParams(imgLayoutParams);

            LayoutParams updateLayoutParams = (LayoutParams) updateCompleteView.getLayoutParams();
            updateLayoutParams.topMargin = CommonUtils.dpToPx(context, 72);
            updateCompleteView.setLayoutParams(updateLayoutParams);
        }
    }
}
