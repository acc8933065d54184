/*
 * Prepares URL connections that send HTTP basic authentication and, for HTTPS, run TLS checks that
 * defer to the platform defaults. openAuthorizedConnection opens the connection and, for HTTPS,
 * installs an SSL socket factory built from DEFAULT_TRUST_MANAGERS through useDefaultTrustManagers
 * and sets DEFAULT_HOSTNAME_VERIFIER. It then adds the Authorization header through
 * setHttpAuthorization. The trust manager wrapper fetches the system X509 trust manager afresh on
 * each check rather than holding one. Errors while building the SSL context or encoding
 * credentials are logged instead of thrown.
 */
package by.alretia.android.common.utils;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtils {
    private static final String TAG = LogUtils.makeLogTag(HttpUtils.class);

    private HttpUtils() {
        // util class
    }


    /**
     * Looks up HttpsURLConnection's default verifier on every call, so a default replaced later
     * still applies.
     */
    public static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Returns the first X509TrustManager the platform factory offers; any security failure is
     * rethrown as CertificateException, so callers deal with one checked type.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }

    /**
     * Each check builds a new platform trust manager through defaultTrustManager and forwards to
     * it, so a lookup failure rejects the chain with CertificateException.
     */
    public static final TrustManager[] DEFAULT_TRUST_MANAGERS = {new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType)
                throws CertificateException {
            defaultTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType)
                throws CertificateException {
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return defaultTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // getAcceptedIssuers cannot throw a checked exception, so a failed lookup yields
                // an empty issuer list.
                return new X509Certificate[0];
            }
        }

    }};

    /**
     * Must run before the connection connects, because the socket factory is read then; on failure
     * the connection keeps its previous factory.
     */
    public static void useDefaultTrustManagers(HttpsURLConnection connection) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, DEFAULT_TRUST_MANAGERS, new SecureRandom());
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            // Only logged, so the caller proceeds without knowing the factory was not replaced.
            LogUtils.LOGE(TAG, e.getMessage(), e);
        }
    }

    /**
     * Opens a connection to url that sends HTTP basic auth. An https connection also gets
     * useDefaultTrustManagers and DEFAULT_HOSTNAME_VERIFIER.
     */
    public static HttpURLConnection openAuthorizedConnection(String url, String httpUser,
                                                             String httpPassword) throws IOException {
        // openConnection does not connect yet, which leaves room for the settings below; a URL
        // whose scheme does not yield an HttpURLConnection fails this cast with
        // ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            useDefaultTrustManagers(httpsConnection);
            httpsConnection.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
        }
        setHttpAuthorization(connection, httpUser, httpPassword);
        return connection;
    }

    public static void setHttpAuthorization(URLConnection connection,
                                            String httpUser, String httpPassword) {
        try {
            // Example: user "a" and password "b" give "a:b", whose UTF-8 bytes encode to "YTpi",
            // so the header reads "Basic YTpi"; a null user becomes the text "null".
            String authString = httpUser + ":" + httpPassword;
            // NO_WRAP keeps the Base64 output on one line, as a header value must not contain a
            // line break.
            String authStringEnc = Base64.encodeToString(authString
                    .getBytes("UTF-8"), Base64.NO_WRAP);
            connection
                    .setRequestProperty("Authorization", "Basic " + authStringEnc);
        } catch (UnsupportedEncodingException e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
        }
    }
}
