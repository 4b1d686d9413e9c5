/*
 * Shows a non-cancelable permission dialog over a transparent full-screen window and records the
 * answer. Access saves cta_permission_granted as true, also stores pref_permission_is_allow in the
 * default preferences when the checkbox is ticked, and opens CheckUpdateActivity2 with the
 * allowPermission extra. Reject saves false. Both buttons dismiss the dialog and finish this
 * activity, so the activity does not outlive the dialog.
 */
package com.ixlalor.opbackup;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixlalor.lib.app.AlertDialog;
import com.ixlalor.lib.widget.button.OPCheckBox;
import com.ixlalor.opbackup.base.BaseActivity;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.OtaPreferences;

public class ShowPermissionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView or Android throws; removing the
        // title leaves only the dialog visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_permission_activity_layout);
        setupWindow();
        showPermissionDialog();
    }

    private void showPermissionDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        View view = View.inflate(this, R.layout.permission_alert_dialog, null);
        final OPCheckBox rememberCheckBox = view.findViewById(R.id.remember_my_choice);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.oneplus_rights_dialog_title)
                .setView(view)
                .setDarkMode(CommonUtils.isDarkMode(this))
                .setPositiveButton(R.string.access, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("ShowPermissionActivity", "allow permission");
                        // The grant flag is written on every accept; only pref_permission_is_allow
                        // depends on the checkbox, and apply writes it asynchronously.
                        OtaPreferences.saveOtaBoolean(ShowPermissionActivity.this,"cta_permission_granted", true);
                        if (rememberCheckBox.isChecked()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("pref_permission_is_allow", true);
                            editor.apply();
                        }
                        Intent ctaIntent = new Intent(ShowPermissionActivity.this, CheckUpdateActivity2.class);
                        ctaIntent.putExtra("allowPermission", true);
                        // The check-update screen is launched with FLAG_ACTIVITY_NEW_TASK, and
                        // this activity finishes right after.
                        ctaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(ctaIntent);
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.w("ShowPermissionActivity", "do not allow permission");
                        // Rejecting writes false and never touches pref_permission_is_allow, so a
                        // remembered choice can only be an accept.
                        OtaPreferences.saveOtaBoolean(ShowPermissionActivity.this,"cta_permission_granted", false);
                        dialog.dismiss();
                        finish();
                    }
                }).create();
        // With cancel disabled, back presses and outside taps do nothing; the two buttons are the
        // only way to close the dialog.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void setupWindow() {
        Window window = getWindow();
        window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        final String themeStyle = getResources().getString(R.string.theme_style);
        // When the theme_style string equals "4", the light-status-bar flag is left out so status
        // icons stay light; any other value asks for dark icons.
        if ("4".equals(themeStyle)) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Both bars are transparent, and the LAYOUT_FULLSCREEN and LAYOUT_STABLE flags let the
        // layout draw behind them.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }
}
