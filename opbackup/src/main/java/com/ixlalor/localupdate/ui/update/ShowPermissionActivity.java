/*
 * Shows a consent dialog that cannot be cancelled, over a window with no title bar that draws
 * behind the system bars, and records the user's answer. Accepting stores cta_permission_granted
 * as true and, if the checkbox is ticked, also stores pref_permission_is_allow. It then starts
 * VersionUpdateActivity with the allowPermission extra. Rejecting stores false and only finishes.
 * Each answer closes the dialog and finishes this activity.
 */
package com.ixlalor.localupdate.ui.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixlalor.lib.app.AlertDialog;
import com.ixlalor.lib.widget.button.OPCheckBox;
import com.ixlalor.opbackup.base.BaseActivity;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.utils.OtaPreferences;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.R;

public class ShowPermissionActivity extends BaseActivity {

    private void showPermissionDialog() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        View rightsDesAlertDialogView = View.inflate(this, R.layout.permission_alert_dialog, null);
        OPCheckBox checkBox = rightsDesAlertDialogView.findViewById(R.id.remember_my_choice);

        // Both buttons write the answer under the same OtaPreferences key, so that key always
        // holds the latest choice.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setDarkMode(CommonUtils.isDarkMode(this))
                .setTitle(R.string.oneplus_rights_dialog_title)
                .setView(rightsDesAlertDialogView)
                .setPositiveButton(R.string.access, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.info("ShowPermissionActivity", "allow permission");
                        // The grant is saved whether or not the checkbox is ticked; the checkbox
                        // only decides whether VersionUpdateActivity skips this screen on later
                        // launches.
                        OtaPreferences.saveOtaBoolean(ShowPermissionActivity.this, "cta_permission_granted", true);
                        if (checkBox.isChecked()) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("pref_permission_is_allow", true);
                            editor.apply();
                        }
                        // allow permission and go back to VersionUpdateActivity
                        Intent activityIntent = new Intent(ShowPermissionActivity.this, VersionUpdateActivity.class);
                        // Without this extra, a grant that was not remembered would send
                        // VersionUpdateActivity straight back to this screen, because its redirect
                        // check reads this extra.
                        activityIntent.putExtra("allowPermission", true);
                        // setFlags replaces any flags already on the intent with
                        // FLAG_ACTIVITY_NEW_TASK alone.
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(activityIntent);
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.warn("ShowPermissionActivity", "do not allow permission");
                        // pref_permission_is_allow is not touched here, so a value stored earlier
                        // stays as it is.
                        OtaPreferences.saveOtaBoolean(ShowPermissionActivity.this, "cta_permission_granted", false);
                        dialog.dismiss();
                        finish();
                    }
                })
                .create();
        // Back and outside taps cannot close the dialog, so the activity only ends through one of
        // the two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void applyImmersiveWindow() {
        Window window = getWindow();
        // Translucent bars would override the colours set below, and setStatusBarColor only takes
        // effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // For theme_style "4" the light-status-bar flag is left out, so the status bar keeps light
        // icons; any other value asks for dark icons.
        if ("4".equals(getResources().getString(R.string.theme_style))) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which otherwise throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.show_permission_activity_layout);
        applyImmersiveWindow();

        showPermissionDialog();
    }
}
