/*
 * Supplies an X509TrustManager and a routine that installs it for every HttpsURLConnection. Server
 * chains are handed to the platform's default X509 trust manager, which is looked up once and
 * cached, so a chain the platform rejects still fails with CertificateException. installTrustAll
 * wraps one shared instance in a TLS SSLContext and sets that context's socket factory as the
 * default for connections opened afterwards.
 */
package cn.dradaria.componentsdk.pay;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllCerts  implements X509TrustManager {
    private  static TrustManager[] trustManagers;
    private static final X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];
    private static X509TrustManager platformTrustManager;
    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        // Validate the server chain against the platform's trusted certificates
        getPlatformTrustManager().checkServerTrusted(x509Certificates, s);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns the same shared empty array on every call.
        return EMPTY_CERTIFICATES;
    }

    /**
     * Finds the first X509TrustManager from a default-algorithm factory initialised with a null
     * KeyStore, which selects the system's default trust store. The method is synchronized so
     * concurrent checks resolve it only once. Factory errors, and the case where no X509 manager
     * exists, both surface as CertificateException. Nothing is cached on failure, so the next call
     * tries again.
     */
    private static synchronized X509TrustManager getPlatformTrustManager() throws CertificateException {
        if (platformTrustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        platformTrustManager = (X509TrustManager) manager;
                        break;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            if (platformTrustManager == null) {
                throw new CertificateException("No platform X509TrustManager");
            }
        }
        return platformTrustManager;
    }

    public static void installTrustAll() {
        // Repeated installs reuse the same single TrustAllCerts instance.
        if (trustManagers == null) {
            trustManagers = new TrustManager[]{new TrustAllCerts()};
        }
        SSLContext sc = null;
        try {
            // If getInstance fails, the error is only printed, sc stays null, and the existing
            // default socket factory is left as it was.
            sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new java.security.SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        if (sc != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }

    }
}
