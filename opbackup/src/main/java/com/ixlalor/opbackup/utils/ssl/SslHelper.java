/*
 * Builds TLS socket factories around a caller-supplied trust manager and fetches the platform's
 * default X509 trust manager. createSocketFactory sets up client session caching on the context
 * and installs an SSLSessionCache when one is supplied.
 */
package com.ixlalor.opbackup.utils.ssl;

import android.net.SSLSessionCache;
import android.os.Build;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslHelper {
    private static final String TAG = "SslHelper";
    /**
     * A cache size of 0 puts no limit on the number of cached sessions. The timeout of 604800
     * seconds is 7 days.
     */
    private static final int SESSION_CACHE_SIZE = 0;
    private static final int SESSION_TIMEOUT = 604800;

    public static SSLSocketFactory createSocketFactory(TrustManager trustManager, SSLSessionCache sslSessionCache) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null key manager array sends no client certificate, and a null SecureRandom uses the
        // default source.
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        sslContext.getClientSessionContext().setSessionCacheSize(SESSION_CACHE_SIZE);
        sslContext.getClientSessionContext().setSessionTimeout(SESSION_TIMEOUT);
        // Installs the persistent cache only when one is given and the SDK is above KITKAT. A
        // failure is logged and the factory is still returned.
        if (!(sslSessionCache == null || Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)) {
            try {
                SSLSessionCache.install(sslSessionCache, sslContext);
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.getMessage());
            }
        }
        return sslContext.getSocketFactory();
    }

    public static X509TrustManager getDefaultTrustManager() throws Exception {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            // Accepts only a single X509TrustManager; anything else throws a plain Exception. A
            // GeneralSecurityException from the factory becomes an AssertionError.
            if (trustManagers.length == 1 && (trustManagers[0] instanceof X509TrustManager)) {
                return (X509TrustManager) trustManagers[0];
            }
            throw new Exception("get trustManagers error");
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "GeneralSecurityException:" + e.getMessage());
            throw new AssertionError();
        }
    }
}
