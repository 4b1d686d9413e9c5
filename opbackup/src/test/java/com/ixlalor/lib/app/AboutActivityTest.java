/*
 * Drives AboutActivity under Robolectric. It checks the app name, the version line built from the
 * package's versionName, a rights line containing the current year, and that button1 is hidden. It
 * then checks button2 against the shadow ConnectivityManager: with no active network nothing
 * starts. With Wi-Fi connected, PrivacyOnLineActivity starts with an https url extra, and that
 * activity's WebView loads the same url.
 */
package com.ixlalor.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlalor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;

/** The library's About screen and the privacy page it opens. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsAppInfoAndOpensPrivacyPageWhenOnline() throws Exception {
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class);
        // setActionBar needs a theme without a window action bar
        controller.get().setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        // setup takes the activity through create, start and resume, so its views are filled in.
        AboutActivity about = controller.setup().get();

        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals("System updates", text(about, R.id.app_name));
        assertEquals(about.getString(R.string.about_app_version_text, version), text(about, R.id.app_version));
        // The year is read when the test runs, not fixed in the test.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(text(about, R.id.app_right_reserved).contains(year));
        assertEquals(View.GONE, about.findViewById(android.R.id.button1).getVisibility());

        // offline: the default privacy intent is null, so nothing starts
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the device counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        about.findViewById(android.R.id.button2).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());

        // A connected Wi-Fi network counts as online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        about.findViewById(android.R.id.button2).performClick();
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(PrivacyOnLineActivity.class.getName(), privacy.getComponent().getClassName());
        String url = privacy.getStringExtra("url");
        // The url is the assertion message, so a failure shows the actual value.
        assertTrue(url, url.startsWith("https://"));

        // Starts the page with the exact intent the About screen produced.
        PrivacyOnLineActivity page = Robolectric.buildActivity(PrivacyOnLineActivity.class, privacy).setup().get();
        FrameLayout container = page.findViewById(R.id.web_view_container);
        // The WebView is expected as the container's first child.
        assertEquals(url, shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl());
    }

    /**
     * Reads the text of a TextView on the About screen.
     */
    private static String text(AboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
