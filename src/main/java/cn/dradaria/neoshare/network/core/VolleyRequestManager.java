/*
 * Owns the single Volley RequestQueue used by every ApiRequest, created when the enum constant is
 * first touched, with an HTTPS stack whose trust comes from CertificateUtil. Requests are added
 * through execute and removed through tag, equality or blanket cancels, and reset tears the queue
 * down and rebuilds it with a freshly built socket factory. Two other factory builders sit beside
 * it: one from two bundled asset certificates and one that defers to the platform trust store.
 */
package cn.dradaria.neoshare.network.core;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.CertificateUtil;
import cn.dradaria.neoshare.utils.NeoLog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public enum VolleyRequestManager {

    INSTANCE;

    private static final String TAG = VolleyRequestManager.class.getSimpleName();

    private RequestQueue mRequestQueue;

    private VolleyRequestManager() {
        // Runs during enum initialisation, so the application context must already be available
        // when INSTANCE is first used; a null factory leaves HurlStack on the connection's default
        // socket factory.
        mRequestQueue = Volley.newRequestQueue(XApplication.getContext(), new HurlStack(null, creatSocketFactory()));
    }

    public void execute(Request request) {
        mRequestQueue.add(request);
    }

    public void cancel(String tag) {
        // Volley matches this tag by identity, not equals, so a String tag must be the same object
        // that was given to setTag.
        mRequestQueue.cancelAll(tag);
    }

    public void cancelAll() {
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Accepts every request, so every pending or running request in the queue is
                // cancelled.
                return true;
            }
        });
    }

    public void cancelAllEqualsTag(final Object tag) {
        if (tag == null) {
            // Null is rejected up front because tag.equals below would throw on it.
            throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Uses equals, so passing "VolleyApiRequest" cancels every request that kept the
                // default tag from VolleyApiRequest.
                boolean result = tag.equals(request.getTag());
                NeoLog.debug(TAG, "Request tag equals:" + result + "  --  " + request.getTag());
                return result;
            }
        });
    }

    /*
     * Builds a socket factory that trusts the certificates supplied by CertificateUtil.
     */
    private SSLSocketFactory creatSocketFactory() {
        try {
            String keyStoreType = KeyStore.getDefaultType();
            NeoLog.debug(TAG, "keyStoreType: " + keyStoreType);
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty keystore, so only the certificates added below
            // become trust anchors.
            ks.load(null, null);

            List certificates = CertificateUtil.loadCertificates();
            if (certificates != null) {
                for (int index = 0; index < certificates.size(); index++) {
                    // Entries are named cert_0, cert_1 and so on by list position; a null list
                    // leaves the keystore empty.
                    ks.setCertificateEntry("cert_" + index, (Certificate) certificates.get(index));
                }
            }

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            NeoLog.debug(TAG, "TrustManager Algorithm: " + tmfAlgorithm);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(ks);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, while the trust managers
            // decide which servers are accepted.
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Any failure above is printed and ends here with null.
        return null;
    }

    /*
     * Builds a socket factory that trusts the two certificates bundled in the assets.
     */
    private SSLSocketFactory getSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            // Two X.509 certificates are read from the app assets, each by file name.
            BufferedInputStream serverInputStream = new BufferedInputStream(XApplication.getContext().getAssets().open("partner.example.crt"));
            BufferedInputStream serverInputStream2 = new BufferedInputStream(XApplication.getContext().getAssets().open("vendor.example.crt"));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate serverCert = (X509Certificate) cf.generateCertificate(serverInputStream);
            X509Certificate serverCert2 = (X509Certificate) cf.generateCertificate(serverInputStream2);

            NeoLog.debug("jdoe", "serverCert " + serverCert.toString());

            String keyStoreType = KeyStore.getDefaultType();
            NeoLog.debug("jdoe", "keyStoreType " + keyStoreType);
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            ks.load(null, null);

            // Both go into an empty keystore under the aliases cert and cert2, which then backs
            // the TLS trust manager as in creatSocketFactory.
            ks.setCertificateEntry("cert", serverCert);
            ks.setCertificateEntry("cert2", serverCert2);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            NeoLog.debug("jdoe", "tmfAlgorithm " + tmfAlgorithm);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(ks);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays null if any step above throws.
        return sslSocketFactory;
    }

    /**
     * Builds a TLS context whose single trust manager is TrustAllManager, which defers each check
     * to the platform trust store.
     */
    public static SSLSocketFactory createTrustAllSocketFactory() {
        SSLContext sc = null;
        // Use the platform's trust manager
        final TrustManager[] UNQUESTIONING_TRUST_MANAGER = new TrustManager[]{
                new TrustAllManager()
        };
        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, UNQUESTIONING_TRUST_MANAGER, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return sc.getSocketFactory();
    }

    /**
     * Cancels everything, stops the old queue, then builds a fresh queue with a newly built
     * socket factory.
     */
    public void reset() {
        // Cancel runs before stop so queued requests are marked cancelled and not delivered; the
        // new queue then rereads the certificates through creatSocketFactory.
        cancelAll();
        mRequestQueue.stop();

        mRequestQueue = Volley.newRequestQueue(XApplication.getContext(), new HurlStack(null, creatSocketFactory()));
    }

    static class TrustAllManager implements X509TrustManager {
        /**
         * Resolved once per instance at construction, which throws IllegalStateException if the
         * platform offers no X509 trust manager.
         */
        private final X509TrustManager delegate = platformTrustManager();

        private static X509TrustManager platformTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Passing a null keystore makes the factory use the system's default trusted
                // certificates.
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No X509TrustManager available");
        }

        public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
            // Each check is passed unchanged to the platform manager, so its CertificateException
            // reaches the TLS handshake.
            delegate.checkClientTrusted(arg0, arg1);
        }

        public void checkServerTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
            delegate.checkServerTrusted(arg0, arg1);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }


}
