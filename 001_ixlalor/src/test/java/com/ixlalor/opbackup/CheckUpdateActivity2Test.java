package com.ixlalor.opbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.opbackup.service.KillNotificationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

/** The update app starts from its manifest and shows the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateActivity2Test {

    @Test
    public void startsFromTheManifestAndShowsTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof OTApplication);
        // the host does not create bound services; hand the presenter the service's own binder
        KillNotificationsService service = Robolectric.buildService(KillNotificationsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, KillNotificationsService.class), service.onBind(new Intent()));
        ShadowSystemProperties.override("ro.rom.version", "11.0.1");
        // offline, so the start does not query the update server
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);

        CheckUpdateActivity2 activity = Robolectric.buildActivity(CheckUpdateActivity2.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("11.0.1", text(activity, R.id.tv_os_version));
        assertEquals(activity.getString(R.string.system_update_no_network), text(activity, R.id.tv_check_state));
        View check = activity.findViewById(R.id.btn_check_update);
        assertEquals(activity.getString(R.string.btn_check_update_text), ((TextView) check).getText().toString());

        check.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.system_update_no_network),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private static String text(CheckUpdateActivity2 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
