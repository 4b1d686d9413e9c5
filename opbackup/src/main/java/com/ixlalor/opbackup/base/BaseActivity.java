/*
 * Reads the light, black and dark display settings once in onCreate, keeps them in protected
 * fields for subclasses, and styles the status and navigation bars to match. The steps run in a
 * fixed order: the light status bar flag is set first, then night mode is applied, then the status
 * bar color and the navigation bar style are set on the window.
 */
package com.ixlalor.opbackup.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.ThemeUtils;

public class BaseActivity extends FragmentActivity {

    /**
     * These are read only in onCreate and never refreshed, so subclasses see the values as they
     * were when the activity was created.
     */
    protected boolean isLightMode;
    protected boolean isBlackModeEnabled;
    protected boolean isDarkStatusBar;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLightMode = CommonUtils.isLightMode(getApplicationContext());
        isBlackModeEnabled = CommonUtils.isBlackModeEnabled(getApplicationContext().getContentResolver());
        isDarkStatusBar = CommonUtils.isDarkMode(getApplicationContext());
        if (isLightMode) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // With the default isLightStatusBarSupported returning true this branch never runs; a
        // subclass that returns false gets the light status bar flag whenever black mode is on.
        if (isBlackModeEnabled && !isLightStatusBarSupported()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        ThemeUtils.applyNightMode(getApplicationContext());
        applyStatusBarColor();
        CommonUtils.setNavigationBarStyle(getWindow(), getApplicationContext());
    }

    private void applyStatusBarColor() {
        Window window = getWindow();
        // The status bar color set below takes effect only when the window draws the system bar
        // backgrounds and the translucent status flag is cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.actionbar_status_bg));
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    protected void showToastResource(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    protected void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Subclasses can override this hook; returning false makes black mode force the light status
     * bar flag in onCreate.
     */
    protected boolean isLightStatusBarSupported() {
        return true;
    }
}
