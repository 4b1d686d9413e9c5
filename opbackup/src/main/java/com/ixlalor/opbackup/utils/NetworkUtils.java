/*
 * Reports the device's current network kind and builds HTTP connections with timeouts. An instance
 * maps the active NetworkInfo from the application's ConnectivityManager onto the NETWORK_TYPE_*
 * codes, and the is*NetworkType helpers compare against that code. The static methods look up
 * system services from a given Context or use the application's WifiManager.
 */
package com.ixlalor.opbackup.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixlalor.opbackup.OTApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NetworkUtils {

    private static final String TAG = "NotificationHelper";

    private Context context;
    private ConnectivityManager connectivityManager;

    /**
     * Defaults used by openConnection: 10 seconds to connect and 30 seconds of read inactivity.
     */
    public static final int CONNECT_TIMEOUT_MS = 10000;
    public static final int READ_TIMEOUT_MS = 30000;

    /**
     * Codes returned by getNetworkType. These are this class's own values, not ConnectivityManager
     * types.
     */
    public static final int NETWORK_TYPE_NONE = 0;
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_MOBILE = 2;
    public static final int NETWORK_TYPE_WAP = 3;
    public static final int NETWORK_TYPE_WIMAX = 4;
    public static final int NETWORK_TYPE_OTHER = 5;

    private static final String UNIWAP_APN = "uniwap";
    private static final String GWAP_APN = "3gwap";

    /**
     * The application context must be an OTApplication, or the cast throws ClassCastException.
     */
    public NetworkUtils(Context context) {
        this.context = context;
        connectivityManager =
            ((OTApplication) (this.context.getApplicationContext())).getConnectivityManager();
    }

    /**
     * Each call reads the active network afresh, with nothing cached. No active network, or one
     * that is not available, gives NETWORK_TYPE_NONE.
     */
    public int getNetworkType() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            String nai = null;
            int type = info.getType();
            switch (type) {
                // Every mobile subtype is split by the APN name in the extra info: "uniwap" or
                // "3gwap" gives NETWORK_TYPE_WAP, and any other value, including null, gives
                // NETWORK_TYPE_MOBILE.
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    nai = info.getExtraInfo();
                    if (!UNIWAP_APN.equals(nai) && !GWAP_APN.equals(nai)) {
                        type = NETWORK_TYPE_MOBILE;
                    } else {
                        type = NETWORK_TYPE_WAP;
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    type = NETWORK_TYPE_WIFI;
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    type = NETWORK_TYPE_WIMAX;
                    break;
                // Any platform type not listed above, such as ethernet or Bluetooth, maps to
                // NETWORK_TYPE_OTHER.
                default:
                    type = NETWORK_TYPE_OTHER;
            }
            return type;
        }
        return NETWORK_TYPE_NONE;
    }

    public boolean isNetworkAvailable() {
        return getNetworkType() != NETWORK_TYPE_NONE;
    }

    public boolean isMobileNetworkType() {
        return getNetworkType() == NETWORK_TYPE_MOBILE;
    }

    public boolean isWifiNetworkType() {
        return getNetworkType() == NETWORK_TYPE_WIFI;
    }

    public boolean isWapNetworkType() {
        return getNetworkType() == NETWORK_TYPE_WAP;
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        return openConnectionWithTimeout(url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    /**
     * The connection is only configured here; nothing is sent until the caller connects or asks
     * for the response.
     */
    public static HttpURLConnection openConnectionWithTimeout(String url, final int connectTimeout,
        int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    private static boolean isHotspotIp(String ip) {
        if (ip == null) {
            return false;
        }
        String[] s = ip.split("\\.");
        System.out.println(s.length);
        if (s.length != 4) {
            return false;
        }
        int s0 = Integer.parseInt(s[0]);
        int s1 = Integer.parseInt(s[1]);
        int s2 = Integer.parseInt(s[2]);
        int s3 = Integer.parseInt(s[3]);
        if (s0 == 172 && s1 == 20 && s2 == 10 && s3 > 1 && s3 < 255) {
            return true;
        }
        return false;
    }

    /**
     * Finds the saved configuration whose networkId matches the current connection. Returns null
     * if there is no connection info, no configured list, or no match.
     */
    private static WifiConfiguration getCurrentWifiConfiguration(OTApplication application) {
        WifiManager wifiManager = application.getWifiManager();
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }
        int networkId = info.getNetworkId();
        List<WifiConfiguration> wcs = wifiManager.getConfiguredNetworks();
        WifiConfiguration currentWC = null;
        if (wcs != null) {
            for (WifiConfiguration wc : wcs) {
                if (wc.networkId == networkId) {
                    currentWC = wc;
                    break;
                }
            }
        }
        return currentWC;
    }
    
    /**
     * Needs both isConnected and a CONNECTED state on the active network. No ConnectivityManager,
     * or no active network, gives false.
     */
    public static boolean isNetworkConnected(Context context) {
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (cm != null) {
    		NetworkInfo info = cm.getActiveNetworkInfo();
    		if(info != null && info.isConnected() ){
    			return info.getState() == NetworkInfo.State.CONNECTED;
    		}
    	}
    	return false;
    }
    
    /**
     * Returns ConnectivityManager's mobile-data setting, which is separate from whether a mobile
     * network is currently active.
     */
    public static boolean isMobileDataEnabled(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return conn.getMobileDataEnabled();
    }
}
