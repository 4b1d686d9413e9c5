/*
 * Sends START_DOWNLOAD to DownloadNotificationReceiver the way the notification button would,
 * under different network and storage states, and reads the message of the dialog it shows. Setup
 * gives OTApplication a 100 MiB patch and mounted external storage. Each tap then sets the free
 * blocks and the active network before the broadcast.
 */
package com.ixlalor.opbackup.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.update.PatchInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * START_DOWNLOAD tapped in the notification, as the manifest delivers it: on mobile data it asks
 * first, with no network it says so, and short of space it says so.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationReceiverTest {
    private Context app;

    @Before
    public void setUp() {
        app = OTApplication.getContext();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PatchInfo patch = new PatchInfo();
        patch.patchName = "tap.zip";
        // 100L << 20 bytes is 100 MiB, the size the free-space check has to cover.
        patch.packageSize = 100L << 20;
        patch.downloadUrl = "http://127.0.0.1:9/tap.zip";
        OTApplication.getInstance().setPatchFile(patch);
    }

    private String tapStartDownload(int networkType, int freeBlocks) {
        // ShadowStatFs counts 4096-byte blocks, so 1 << 20 free blocks is 4 GiB, enough for the
        // patch, while 10 blocks is 40 KiB, far too little.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, freeBlocks, freeBlocks);
        // A negative type means no active network; any other value gives a connected network of
        // that type.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(networkType < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType, 0, true,
                        NetworkInfo.State.CONNECTED));
        // setPackage makes the broadcast explicit to this app, and fromNotification marks it as a
        // tap in the notification.
        app.sendBroadcast(new Intent(DownloadNotificationReceiver.ACTION_START_DOWNLOAD)
                .setPackage(app.getPackageName()).putExtra("fromNotification", true));
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the message view of the latest dialog; if the receiver showed no dialog, this
        // throws instead of returning.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startDownloadAsksOnMobileAndSaysNoNetworkOrNoSpace() {
        // Mobile data with space asks first, no network reports that, and Wi-Fi with only 10
        // blocks reports low space.
        assertEquals(app.getString(R.string.network_tip), tapStartDownload(ConnectivityManager.TYPE_MOBILE, 1 << 20));
        assertEquals(app.getString(R.string.system_update_no_network), tapStartDownload(-1, 1 << 20));
        assertEquals(app.getString(R.string.no_enough_space), tapStartDownload(ConnectivityManager.TYPE_WIFI, 10));
    }
}
