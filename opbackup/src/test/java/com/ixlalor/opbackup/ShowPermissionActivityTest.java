/*
 * Follows consent on a device reporting the oem.ctaSwitch.support feature. The main screen hands
 * over to ShowPermissionActivity and finishes. The answer given in that screen's dialog decides
 * SettingUtils.isCtaAllowed, whether the main screen reopens with allowPermission, and whether the
 * choice is stored so a later launch skips the question. answer builds a fresh consent screen for
 * each reply.
 */
package com.ixlalor.opbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.ixlalor.lib.app.AlertDialog;
import com.ixlalor.opbackup.service.KillNotificationsService;
import com.ixlalor.opbackup.utils.SettingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** On a device with the CTA feature the consent screen comes before the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ShowPermissionActivityTest {

    @Test
    public void consentComesFirstAndItsAnswersAllowOrRefuseTheNetworkJobs() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("oem.ctaSwitch.support", true);
        // The main screen binds to KillNotificationsService, so the instance is registered before
        // it is built, and it starts with no active network.
        KillNotificationsService service = Robolectric.buildService(KillNotificationsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, KillNotificationsService.class), service.onBind(new Intent()));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // Without stored consent the main screen starts the consent screen and finishes itself.
        CheckUpdateActivity2 main = Robolectric.buildActivity(CheckUpdateActivity2.class).setup().get();
        assertEquals(ShowPermissionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(SettingUtils.isCtaAllowed(app));

        // Refusing closes the consent screen, opens nothing and leaves the network jobs
        // disallowed.
        ShowPermissionActivity ask = answer(DialogInterface.BUTTON_NEGATIVE, false);
        assertTrue(ask.isFinishing());
        assertNull(shadowOf(ask).getNextStartedActivity());
        assertFalse(SettingUtils.isCtaAllowed(app));

        // Agreeing allows them whether or not the box is checked, but only a checked box stores
        // pref_permission_is_allow. true comes last, so the main screen built afterwards finds it
        // stored.
        for (boolean remember : new boolean[] {false, true}) {
            ask = answer(DialogInterface.BUTTON_POSITIVE, remember);
            Intent next = shadowOf(ask).getNextStartedActivity();
            assertEquals(CheckUpdateActivity2.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("allowPermission", false));
            assertTrue(ask.isFinishing());
            assertTrue(SettingUtils.isCtaAllowed(app));
            assertEquals(remember, prefs.getBoolean("pref_permission_is_allow", false));
        }
        // remembered: the main screen no longer asks
        main = Robolectric.buildActivity(CheckUpdateActivity2.class).setup().get();
        assertFalse(main.isFinishing());
    }

    /**
     * Builds the consent screen, takes its dialog as the latest one shown, sets the remember box,
     * presses the given button and asserts that the dialog closed.
     */
    private static ShowPermissionActivity answer(int button, boolean remember) {
        ShowPermissionActivity ask = Robolectric.buildActivity(ShowPermissionActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.remember_my_choice)).setChecked(remember);
        dialog.getButton(button).performClick();
        assertFalse(dialog.isShowing());
        return ask;
    }
}
