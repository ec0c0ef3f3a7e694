/*
 * Supplies the hostname verifier and TLS socket factory that HttpClient installs on HTTPS
 * connections when its custom SSL flag is set.
 */
package com.calravik.retail.android.internal.store.http;

import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

final class CustomSsl {
    /**
     * Looks up the platform default verifier on each check, so a default replaced later is still
     * the one consulted.
     */
    private static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };

    public static SSLSocketFactory createSocketFactory() {
        // Builds a fresh context on each call with no client key managers. A
        // GeneralSecurityException becomes an unchecked IllegalStateException, which HttpClient's
        // catch turns into a failed result.
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Default trust managers verify the server certificate chain
            sc.init(null, null, new java.security.SecureRandom());
            return sc.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Couldn't instantiate socket factory", e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }
}
