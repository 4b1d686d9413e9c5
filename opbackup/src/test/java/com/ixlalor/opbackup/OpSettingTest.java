/*
 * Drives OpSetting preferences by clicking them and checks what each click causes. These are the
 * Wi-Fi-only switch's stored value and the BackupService it stops or starts, whether the
 * local-upgrade entry is enabled for each A/B engine status, and where the update-wizard entry
 * leads. Engine statuses are fed through the ABUpdateManager singleton's bound callback, taken by
 * reflection. A fresh screen is opened after each status so the entry's state is read anew.
 */
package com.ixlalor.opbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.UpdateEngine.UpdateStatusConstants;
import android.os.UpdateEngineCallback;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import com.ixlalor.opbackup.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.service.BackupService;
import com.ixlalor.opbackup.updatewizard.DownloadUpdateWizardActivity;
import com.ixlalor.opbackup.utils.DownloadSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The settings screen opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class OpSettingTest {

    @After
    public void nonAbDevice() {
        System.clearProperty("device.profile.OP_FEATURE_SYSTEM_UPDATE_BY_AB");
    }

    /**
     * Builds the activity and takes it through setup to the resumed, visible state.
     */
    private static OpSetting open() {
        return Robolectric.buildActivity(OpSetting.class).setup().get();
    }

    @Test
    public void wifiOnlySwitchPersistsAndStopsOrStartsTheBackgroundDownload() {
        Application app = RuntimeEnvironment.getApplication();
        OpSetting settings = open();
        TwoStatePreference wifiOnly = (TwoStatePreference) settings.findPreference("wifi_only_setting");
        // Wi-Fi only is on by default.
        assertTrue(wifiOnly.isChecked());

        // Turning it off stops BackupService, and a newly opened screen reads the off state back.
        wifiOnly.performClick(settings.getPreferenceScreen());
        assertFalse(DownloadSettings.isWifiOnly());
        assertEquals(BackupService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(((TwoStatePreference) open().findPreference("wifi_only_setting")).isChecked());

        // Cleared so the started service checked below is the one this click starts.
        shadowOf(app).clearStartedServices();
        wifiOnly.performClick(settings.getPreferenceScreen());
        assertTrue(DownloadSettings.isWifiOnly());
        assertEquals(BackupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void localUpgradeIsRefusedWhileAnAbInstallRunsOrWaitsForReboot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the engine callback the manager bound, through which the test reports engine statuses
        Field bound = ABUpdateManager.class.getDeclaredField("mCallback");
        bound.setAccessible(true);
        // The callback comes from the singleton, so the statuses sent here reach the same manager
        // that every opened screen asks.
        UpdateEngineCallback engine = (UpdateEngineCallback) bound.get(ABUpdateManager.getInstance(app));
        // Starts from IDLE, whatever status the singleton held before.
        engine.onStatusUpdate(UpdateStatusConstants.IDLE, 0f);

        // not A/B: offered, and a tap opens the local update screen
        OpSetting settings = open();
        Preference local = settings.findPreference(OpSetting.KEY_UPDATE_FROM_LOCAL);
        assertTrue(local.isEnabled());
        local.performClick(settings.getPreferenceScreen());
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(LocalUpdateActivity.class.getName(), started.getComponent().getClassName());
        // The local update screen must be started with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        System.setProperty("device.profile.OP_FEATURE_SYSTEM_UPDATE_BY_AB", "true");
        // On A/B the entry stays enabled while the engine is idle.
        assertTrue(open().findPreference(OpSetting.KEY_UPDATE_FROM_LOCAL).isEnabled());
        // While downloading or waiting for reboot the entry is disabled, and its summary switches
        // to the disabled text.
        for (int status : new int[] {UpdateStatusConstants.DOWNLOADING, UpdateStatusConstants.UPDATED_NEED_REBOOT}) {
            engine.onStatusUpdate(status, 0.5f);
            settings = open();
            local = settings.findPreference(OpSetting.KEY_UPDATE_FROM_LOCAL);
            assertFalse(local.isEnabled());
            assertEquals(settings.getString(R.string.str_disabled_local_upgrade_summary), local.getSummary());
        }
        // Back to IDLE re-enables it on the next opened screen.
        engine.onStatusUpdate(UpdateStatusConstants.IDLE, 0f);
        assertTrue(open().findPreference(OpSetting.KEY_UPDATE_FROM_LOCAL).isEnabled());
    }

    @Test
    public void newFeaturesWithoutWizardDataOpensTheWizardDownload() {
        // No wizard data is set up, so tapping the wizard entry opens the wizard download screen.
        OpSetting settings = open();
        settings.findPreference(OpSetting.KEY_UPDATE_WIZARD_INFO).performClick(settings.getPreferenceScreen());
        assertEquals(DownloadUpdateWizardActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
