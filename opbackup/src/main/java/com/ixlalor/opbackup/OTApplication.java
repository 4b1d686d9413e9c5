/*
 * Sets up process-wide state when the app starts. onCreate stores the application context in a
 * static field and builds the shared Volley request queue, adding an SSL session cache when
 * CommonUtils.is5gSupported. It then starts the network listener service and, on A/B-update
 * devices without GOTA, the A/B update manager and its notification service. Other code reaches
 * this state through the static getContext and getInstance, which return null until onCreate has
 * run. The class registers itself for activity lifecycle callbacks to track whether
 * CheckUpdateActivity2 is between start and stop, and creates PatchInfo, AppPreferences and
 * NetworkUtils lazily on first request.
 */
package com.ixlalor.opbackup;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.SSLSessionCache;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.abupdate.ABUpdateNotificationService;
import com.ixlalor.opbackup.download.NotificationHelper;
import com.ixlalor.opbackup.receiver.NetworkListenerService;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.utils.AppPreferences;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.FeatureSupport;
import com.ixlalor.opbackup.utils.NetworkUtils;
import com.ixlalor.opbackup.utils.SettingUtils;
import com.ixlalor.opbackup.utils.SystemUtils;
import com.ixlalor.opbackup.utils.ssl.SslHelper;

import java.io.File;

import javax.net.ssl.SSLSocketFactory;

public class OTApplication extends Application implements Application.ActivityLifecycleCallbacks{
    private static final String TAG = "OTApplication";
    /**
     * Set only by setContext from onCreate, so static callers get null if they run before the
     * application is created.
     */
    private static Context appContext;

    private PatchInfo patchFile;
    private AppPreferences appPreferences;
    private NetworkUtils networkUtils;

    /**
     * Package-private static handle assigned in onCreate; getInstance returns it.
     */
    static OTApplication instance;
    /**
     * Plain flag with no logic of its own: it changes only through setBatteryLow.
     */
    private boolean batteryLow;

    /**
     * True from onActivityStarted until onActivityStopped of a CheckUpdateActivity2; every other
     * activity leaves it unchanged.
     */
    private boolean checkUpdateActivityVisible;
    private RequestQueue requestQueue;

    static {
        // Runs once when the class loads, before any activity builds its AppCompat delegate, so
        // every screen follows the system night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static Context getContext() {
        return appContext;
    }
    public synchronized void setContext(Context con) {
        appContext = con;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the SSL session cache below reads appContext.
        setContext(getApplicationContext());
        Logger.configure(true, Log.VERBOSE);
        instance = this;
        checkUpdateActivityVisible = false;
        registerActivityLifecycleCallbacks(this);
        if (CommonUtils.is5gSupported()) {
            // The cache keeps SSL sessions in the app context so later HTTPS connections through
            // the HurlStack can resume them; the null passed to HurlStack means no URL rewriter.
            SSLSessionCache cache = appContext == null ? null : new SSLSessionCache(appContext);
            try {
                SSLSocketFactory factory = SslHelper.createSocketFactory(SslHelper.getDefaultTrustManager(), cache);
                requestQueue =  Volley.newRequestQueue(this, new HurlStack(null, factory));
                Log.d(TAG, "setup request queue with session cache supported.");
            } catch (Exception ex) {
                Log.e(TAG, "exception:" + ex.getMessage());
            }
        } else {
            requestQueue =  Volley.newRequestQueue(this);
        }

        Intent intent = new Intent(this,NetworkListenerService.class);
        // startService can throw, for example IllegalStateException when background service starts
        // are not allowed; the exception is printed so application startup still finishes.
        try {
           startService(intent);
        }catch(Exception e) {
            e.printStackTrace();
        }

        boolean gotaSupported = FeatureSupport.isFeatureGotaSupported();
        // The A/B path runs only when A/B updates are supported and GOTA is not; the manager
        // singleton is created before its notification service starts.
        if (SystemUtils.isAbUpdateSupported() && !gotaSupported) {
            ABUpdateManager.getInstance(this);
            Log.d(TAG, "start ab update service");
            Intent abUpdateService = new Intent(this, ABUpdateNotificationService.class);
            try {
                startService(abUpdateService);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O, so the default channel is created
            // only there.
            NotificationHelper.createDefaultChannel(this);
        }
        // Clears the downloading-notify setting at every process start.
        SettingUtils.setSlaDownloadingNotify(false);
    }

    public static OTApplication getInstance() {
        return instance;
    }

    public PatchInfo getPatchFile() {
        // A setPatchFile(null) clears the field, so the next call here creates a fresh empty
        // PatchInfo.
        if (patchFile == null) {
            Log.d(TAG, "init PatchFile");
            patchFile = new PatchInfo();
        }
        return patchFile;
    }
    public void setPatchFile(PatchInfo patchFile) {
        if (patchFile == null) {
            Log.d(TAG, "clear patch file");
        }
        this.patchFile = patchFile;
    }

    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    }

    public WifiManager getWifiManager() {
        return (WifiManager)getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Created on first use and reused afterwards, like getNetworkUtils.
     */
    public AppPreferences getAppPreferences() {
        if (appPreferences == null) {
            appPreferences = new AppPreferences(this);
        }
        return appPreferences;
    }

    public NetworkUtils getNetworkUtils() {
        if (networkUtils == null) {
            networkUtils = new NetworkUtils(this);
        }
        return networkUtils;
    }

    public boolean isBatteryLow() { return batteryLow; }
    public void setBatteryLow(boolean batteryLow) {
        this.batteryLow = batteryLow;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if(activity instanceof CheckUpdateActivity2) {
            checkUpdateActivityVisible = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        
    }

    @Override
    public void onActivityPaused(Activity activity) {
        
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(activity instanceof CheckUpdateActivity2) {
            checkUpdateActivityVisible = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public boolean isCheckUpdateActivityVisible() {
        return checkUpdateActivityVisible;
    }

    /**
     * Each call first deletes the "volley" folder under getCacheDir(), then returns the single
     * queue built in onCreate.
     */
    public RequestQueue getRequestQueue() {
        File cacheDir = getCacheDir();
        final File volleyCacheDir = new File(cacheDir, "volley");
        if (volleyCacheDir.exists()) {
            deleteRecursively(volleyCacheDir);
        }
        return requestQueue;
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * non-empty directory; the first failure stops the walk and returns false.
     */
    private boolean deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Kills this app's own process at once, without finishing activities or stopping services.
     */
    public static void exitApp() {
        Log.d(TAG, "exitApp");
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
