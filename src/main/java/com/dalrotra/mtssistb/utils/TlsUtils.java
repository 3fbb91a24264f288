package com.dalrotra.mtssistb.utils;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS settings for the socket clients: the platform's own trust store and host name check.
 */
public class TlsUtils {
    private static final String TAG = "ContentValues";

    public static HostnameVerifier hostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /** Trust managers of the platform's default trust store, or null when none can be made. */
    public static TrustManager[] getTrustCerts() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            Log.d(TAG, "TLS TRUST MANAGERS: " + e);
            return null;
        }
    }

    /** A TLS context over getTrustCerts, or null when it cannot be made. */
    public static SSLContext getSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, getTrustCerts(), null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            Log.d(TAG, "TLS CONTEXT: " + e);
            return null;
        }
    }
}
