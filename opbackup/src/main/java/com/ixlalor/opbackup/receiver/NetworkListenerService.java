/*
 * A started service whose only work is keeping a runtime connectivity receiver alive. onCreate
 * registers the receiver and onDestroy removes it. onStartCommand returns START_STICKY, so the
 * receiver comes back whenever the system recreates the service. Each broadcast the receiver gets
 * either re-arms the update-check alarm and backup through CheckUpdateReceiver or stops a download
 * that is running off Wi-Fi.
 */
package com.ixlalor.opbackup.receiver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.download.task.DownloadManager;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.DownloadSettings;
import com.ixlalor.opbackup.utils.NetworkUtils;
import com.ixlalor.opbackup.utils.OpLog;

/**
 * Listens for connectivity changes while the service lives. The receiver is registered on the
 * application context and onDestroy unregisters that same instance.
 */
public class NetworkListenerService extends Service {
   private static final String TAG = "NetworkListenerService";
   /**
    * Set in onCreate and needed again in onDestroy, because unregisterReceiver must get the
    * registered instance and throws IllegalArgumentException for one that is not registered.
    */
   private NetworkListenerService.NetworkChangeReceiver networkChangeReceiver;

   @Override
   public void onCreate() {
      super.onCreate();
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
      this.networkChangeReceiver = new NetworkListenerService.NetworkChangeReceiver();
      this.getApplicationContext().registerReceiver(this.networkChangeReceiver, intentFilter);
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Null means clients cannot bind, so the service runs only as a started service.
      return null;
   }

   @Override
   public void onDestroy() {
      this.getApplicationContext().unregisterReceiver(this.networkChangeReceiver);
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // If the process is killed, the system recreates the service and may call this with a null
      // intent, which is never read here.
      return START_STICKY;
   }

   class NetworkChangeReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Connected with agreement: reschedules the two-day check and may start a backup. Any
         // other case, including connected without agreement, pauses a running non-Wi-Fi download
         // unless mobile-data downloads are allowed.
         if (NetworkUtils.isNetworkConnected(context) && CommonUtils.isPermissionAgreed(context)) {
            OpLog.logInfo("NetworkListenerService", "NetworkChangeReceive#onReceive -> startOTAService");
            // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, two days, which fits within int's limit of
            // about 2.1 billion.
            CheckUpdateReceiver.scheduleUpdateCheck(context, 2 * 24 * 60 * 60 * 1000);
            CheckUpdateReceiver.startBackupIfAllowed(context);
         } else if (!((OTApplication)NetworkListenerService.this.getApplicationContext()).getNetworkUtils().isWifiNetworkType()
                 && DownloadManager.getInstance().isDownloading()) {

            // Read on each broadcast, so a changed setting applies at the next connectivity
            // change.
            boolean downloadUnderMobileDataAllowed = DownloadSettings.isDownloadUnderMobileDataAllowed();

            OpLog.logInfo("NetworkListenerService", "NetworkChangeReceive#onReceive -> enableUnderMobileData = " + downloadUnderMobileDataAllowed);
            if (!downloadUnderMobileDataAllowed) {
               DownloadManager.getInstance().stopDownload();
            }
         }

      }
   }
}
