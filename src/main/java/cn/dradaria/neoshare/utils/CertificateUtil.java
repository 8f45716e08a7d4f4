package cn.dradaria.neoshare.utils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.network.diagnostic.CertificateChecker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

public class CertificateUtil {

    private static final String TAG = CertificateUtil.class.getSimpleName();

    public static List<Certificate> loadCertificates() {
        NeoLog.debug(TAG, "Start load certificates from asset and sdcard.");

        List<Certificate> certificates = new ArrayList<Certificate>();

        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // assets
            Certificate assetCA = parseAssetCertificate(certificateFactory,
                    "ufoto.com.cn.crt");
            certificates.add(assetCA);
            Certificate assetCA2 = parseAssetCertificate(certificateFactory,
                    "nubia.com.crt");
            certificates.add(assetCA2);
            // certificate files in the certificate directory
            File directory = new File(CertificateChecker.CERTIFICATE_DIR);
            File[] files = directory.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    NeoLog.debug(TAG, "Certificate file path: " + files[i].getAbsolutePath());
                    if (files[i].isFile()) {
                        Certificate certificate = parseCertificateFile(certificateFactory, files[i]);
                        if (certificate != null) {
                            certificates.add(certificate);
                        } else {
                            NeoLog.error(TAG, "Create certificate failed.");
                        }
                    }
                }
            }
        } catch (CertificateException e) {
            NeoLog.error(TAG, "Create certificate error.");
            e.printStackTrace();
        }

        return certificates;
    }

    public static Certificate parseCertificateFile(CertificateFactory certificateFactory, File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return parseCertificateStream(certificateFactory, fis);
    }

    public static Certificate parseAssetCertificate(CertificateFactory certificateFactory,
            String fileName) {
        InputStream assetIn = null;
        try {
            assetIn = XApplication.getContext().getAssets().open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parseCertificateStream(certificateFactory, assetIn);
    }

    public static Certificate parseCertificateStream(CertificateFactory certificateFactory,
            InputStream in) {
        Certificate cert = null;
        if (null != in && null != certificateFactory) {
            try {
                cert = certificateFactory.generateCertificate(new BufferedInputStream(in));
            } catch (CertificateException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        NeoLog.error(TAG, "Close certificate input stream error!");
                    }
                }
                // Any other failure while parsing is swallowed as well
                return cert;
            }
        }

        return cert;
    }
}
