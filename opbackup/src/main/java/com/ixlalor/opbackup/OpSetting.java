/*
 * Shows the backup settings screen built from R.xml.backup_setting and wires its entries to
 * actions. onCreate loads the preferences and disables the local-update entry while a download or
 * A/B update is running or waiting for reboot. It also points the update-wizard entry at one of
 * two activities depending on mHasNewFeatures, which refreshUpdateState recomputes on create and
 * on every resume. Switching wifi-only calls BackupService through onPreferenceChange.
 * isAutoDownloadEnabled is a static reader of the default shared preferences that other code can
 * call without this activity.
 */
package com.ixlalor.opbackup;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixlalor.lib.widget.preference.OPPreference;
import com.ixlalor.lib.widget.preference.OPPreferenceActivity;
import com.ixlalor.lib.widget.preference.OPSwitchPreference;
import com.ixlalor.opbackup.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.download.task.DownloadManager;
import com.ixlalor.opbackup.service.BackupService;
import com.ixlalor.opbackup.updatewizard.DownloadUpdateWizardActivity;
import com.ixlalor.opbackup.updatewizard.NewFeaturesActivity;
import com.ixlalor.opbackup.updatewizard.UpdateWizardUtils;
import com.ixlalor.opbackup.utils.AppTrackerUtil;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.RegionUtil;
import com.ixlalor.opbackup.utils.SystemUtils;

/**
 * Settings screen; the wifi-only switch reports new values to onPreferenceChange below.
 */
public class OpSetting extends OPPreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    /**
     * Used by the local-update click listener to build its intent.
     */
    private Context appContext;
    private OPPreference updateFromLocal;
    private OPSwitchPreference wifiOnlySetting;
    private OPPreference updateWizardInfo;
    public static final String KEY_UPDATE_FROM_LOCAL = "update_from_local";
    public static final String KEY_UPDATE_WIZARD_INFO = "update_wizard_info";
    public static final String KEY_UPDATE_WIZARD_AUTO_DOWNLOAD = "update_wizard_auto_download";
    /**
     * Decides where the update-wizard entry leads; refreshUpdateState sets it from whether wizard
     * data and resources exist for the current OTA id.
     */
    private boolean mHasNewFeatures = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Clears any existing entries before loading backup_setting, since
        // addPreferencesFromResource adds to the current screen and would otherwise duplicate
        // them.
        if (preferenceScreen != null) {
            preferenceScreen.removeAll();
        }
        appContext = getApplicationContext();
        addPreferencesFromResource(R.xml.backup_setting);
        // backup_setting must declare these keys as OPSwitchPreference and OPPreference, otherwise
        // the casts throw ClassCastException.
        wifiOnlySetting = (OPSwitchPreference) findPreference("wifi_only_setting");
        wifiOnlySetting.setOnPreferenceChangeListener(this);

        updateFromLocal = (OPPreference) findPreference(KEY_UPDATE_FROM_LOCAL);
        updateWizardInfo = (OPPreference) findPreference(KEY_UPDATE_WIZARD_INFO);

        // The && short-circuits, so download and A/B manager state are only queried when A/B
        // update is supported; when unsupported or idle, the entry stays enabled and opens
        // LocalUpdateActivity.
        if (SystemUtils.isAbUpdateSupported() &&
                (DownloadManager.getInstance().isDownloading()
                || ABUpdateManager.getInstance(this).isUpdating()
                || ABUpdateManager.getInstance(this).isWaitingReboot())) {
            updateFromLocal.setSummary(R.string.str_disabled_local_upgrade_summary);
            updateFromLocal.setEnabled(false);
        } else {
            updateFromLocal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(appContext, LocalUpdateActivity.class);
                    // If LocalUpdateActivity is already in this task, the activities above it are
                    // closed rather than a second instance being stacked on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
            });
        }
        // Runs before the wizard listener is attached so mHasNewFeatures is already valid for the
        // first click.
        refreshUpdateState();
        updateWizardInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(mHasNewFeatures) {
                    NewFeaturesActivity.launch(OpSetting.this, null);
                } else {
                    DownloadUpdateWizardActivity.launch(OpSetting.this);
                }
                // Sent once per click, whichever of the two screens was opened.
                AppTrackerUtil.sendIntEvent("feature_check", 1);
                return true;
            }
        });

        setupActionBar();
        setupStatusBar();
        CommonUtils.setNavigationBarStyle(getWindow(), appContext);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Wizard data may have appeared while this screen was hidden, so the flag is recomputed on
        // each resume.
        refreshUpdateState();
    }

    private void setupStatusBar() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        CommonUtils.isLightMode(OTApplication.getContext());
        View decorView = window.getDecorView();
        // Dark status-bar icons are requested here in every case.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(getResources().getColor(R.color.actionbar_status_bg));
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // With value 0 both are cleared, and the title is turned back on just below.
            actionBar.setDisplayOptions(0,
                    (ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.setting);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if (pref == wifiOnlySetting) {
            // The switch delivers a Boolean, so toString gives "true" or "false"; any other value
            // takes the disabled branch.
            if (newValue.toString().equals("true")) {
                BackupService.onWifiOnlyEnabled(this);
            } else {
                BackupService.onWifiOnlyDisabled(this);
            }
        }
        // Returning true for every preference lets it store the new value, after the BackupService
        // call has run.
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        // Needs OTApplication.onCreate to have set the static context; the flag reads as on when
        // the key was never written.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OTApplication.getContext());
        return prefs.getBoolean(KEY_UPDATE_WIZARD_AUTO_DOWNLOAD,true);
    }

    private void refreshUpdateState(){
        mHasNewFeatures = UpdateWizardUtils.isDataAndResourceExist(UpdateWizardUtils.getCurrentOtaId());
        RegionUtil.isIndia(getApplicationContext());
        if (mHasNewFeatures) {
            mHasNewFeatures = true;
        } else {
            mHasNewFeatures = false;
        }
    }
}
