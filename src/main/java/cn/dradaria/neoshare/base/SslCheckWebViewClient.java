/*
 * Handles WebView SSL errors by letting a load proceed only for URLs that contain a fixed
 * substring and whose server certificate has a SHA-256 hash equal to that of a certificate
 * returned by CertificateUtil.loadCertificates. certificateDigest rebuilds the X.509 certificate
 * from the SslCertificate's saved bundle and hashes its encoding. matchesTrustedCert hashes each
 * loaded certificate the same way and compares the bytes. Every other case cancels the load, and a
 * hash mismatch also shows a toast and logs the primary error. onPageFinished forwards to
 * WebViewInstrumentation after the default handling.
 */
package cn.dradaria.neoshare.base;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.CertificateUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.WebViewInstrumentation;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

/**
 * SSL certificate check web client
 */
@Instrumented
public class SslCheckWebViewClient extends WebViewClient {
    /**
     * Log tag used by the certificate comparison messages.
     */
    private final String TAG = SslCheckWebViewClient.class.getSimpleName();

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // getUrl can be null, for example before any page has committed; the URL carried by the
        // error is used then, and a URL that is still null is cancelled below.
        String url = view.getUrl();
        if (url == null) url = error.getUrl();
        // contains is a plain substring test over the whole URL text; any URL without the
        // substring has its SSL error cancelled with no certificate check.
        if (url != null && url.contains("ufoto")){
            // The digest is null when the certificate cannot be parsed or hashed, and a null
            // digest never equals a computed hash, so that case ends in cancel.
            byte[] digest = certificateDigest(error.getCertificate());
            boolean trusted = matchesTrustedCert(digest);
            if (trusted){
                handler.proceed();
            }else{
                handler.cancel();
                // The user sees the cert_check_fail string, and the log records SslError's primary
                // error code.
                ToastUtil.showToast(R.string.cert_check_fail);
                NeoLog.error("cert check fail " + error.getPrimaryError());
            }
        }else{
            handler.cancel();
        }

    }

    /**
     * Reads the DER bytes that SslCertificate.saveState stores under the "x509-certificate" key,
     * parses them with an X.509 CertificateFactory, and returns the 32-byte SHA-256 of the parsed
     * certificate's encoding; it returns null if parsing or the digest lookup throws.
     */
    private byte[] certificateDigest(SslCertificate sslCertificate) {
        byte[] bytes = null;
        try {
            Bundle bundle = SslCertificate.saveState(sslCertificate);
            bytes = bundle.getByteArray("x509-certificate");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            Certificate c = cf.generateCertificate(bis);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(((X509Certificate) c).getEncoded());
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false for a null or empty certificate list; otherwise it returns true at the first
     * loaded certificate whose SHA-256 equals the given hash, and false when none does or an
     * exception ends the scan.
     */
    private boolean matchesTrustedCert(byte[] certificate) {
        NeoLog.debug(TAG, "Start check certificate.");
        List<Certificate> certificates = CertificateUtil.loadCertificates();
        if (certificates == null || certificates.size() == 0) {
            NeoLog.error(TAG, "Certificate list is empty.");
            return false;
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            for (Certificate trusted : certificates) {
                byte[] rawCert = trusted.getEncoded();
                // digest() resets the MessageDigest after each call, so the single instance is
                // reused for every certificate with no state carried over.
                byte[] trustedHash = md.digest(rawCert);
                // Arrays.equals requires the same length and the same bytes at every index; a null
                // argument never matches a computed hash.
                if (Arrays.equals(trustedHash, certificate)) {
                    NeoLog.debug(TAG, "Certificate matched.");
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        NeoLog.error(TAG, "Certificate not matched.");
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Reports the finished page to instrumentation after WebViewClient's default handling.
        WebViewInstrumentation.webViewPageFinished(SslCheckWebViewClient.class, view);
    }
}
