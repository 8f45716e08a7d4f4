/*
 * Keeps a local directory of extra server certificates in step with a signed list from the server.
 * handleVolleyError forces a check after an auth failure or an SSL-related error. Otherwise
 * checkCertificate allows at most one check per calendar day, using a timestamp kept in
 * SecurePrefs. Each check runs on a new thread: it POSTs device params, plus signed account params
 * when logged in, and verifies the returned list's signature against the embedded public key. It
 * then drops entries whose hash matches a bundled or already stored certificate, downloads the
 * rest and keeps only files whose hash matches. If any file was kept the Volley request manager is
 * reset, and the static checking flag stops runs from overlapping.
 */
package cn.dradaria.neoshare.network.diagnostic;

import android.os.Build;
import android.text.TextUtils;

import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.VolleyRequestManager;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.HashUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.SignatureVerifier;
import cn.dradaria.neoshare.utils.StreamHasher;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class CertificateChecker {
    private static final String TAG = CertificateChecker.class.getSimpleName();
    /**
     * Built once at class load from XApplication.getContext(), so the application context must
     * already exist when this class is first touched; every downloaded certificate is written
     * directly inside this directory.
     */
    public static final String CERTIFICATE_DIR = XApplication.getContext().getFilesDir() + "/certificate";

    //连接超时时间设置
    private final int CONNECT_TIMEOUT_MS = 5000;
    //读取超时时间设置
    private final int READ_TIMEOUT_MS = 10000;
    //公钥
    private final String PUBLIC_KEY = "30819F300D06092A864886F70D010101050003818D0030818902818100959B4275D8C05DBA317C610E46A2DC85529BE85597B586ED4491FCC99D33C13D20FC66C26F5FAE76EADB526200CE8B405E088F3B16072DB6C08A2B55CE11A6896A71036909EFF5D69973287BE0165C8F14E6DF797E31460D4D6A533017DDC0DB2B4167EB04BC03D234A6DAF23BEEB64CDF71B2223B48A0B25B06517D30395D870203010001";
    private final String emptyValue = "";

    /**
     * Shared by all instances: startUpdate sets it to true before its thread starts, and that
     * thread clears it after the last step; checkCertificate starts nothing while it is true.
     */
    private static boolean checking = false;

    /**
     * 网络错误处理，鉴权失败或SSL相关错误时强制检查证书
     *
     * @param error Volley错误
     */
    public static void handleVolleyError(VolleyError error) {
        NeoLog.error(TAG, "Volley error:" + error);
        // A null error is only logged. An AuthFailureError forces a check without looking at the
        // daily limit, and any other error forces one only when its message names an SSL
        // exception.
        if (null != error) {
            NeoLog.debug(TAG, "Volley error networkResponse:" + error.networkResponse);
            if (error instanceof AuthFailureError) {
                checkCertificate(true);
            } else {
                String errorMsg = error.getMessage();
                NeoLog.debug(TAG, "Volley error exception message:" + errorMsg);
                if (!TextUtils.isEmpty(errorMsg)) {
                    // Both the message and the names are lowercased, so the match ignores case;
                    // for example "javax.net.ssl.SSLHandshakeException: Handshake failed" contains
                    // "sslhandshakeexception" and forces a check, while an empty or null message
                    // never does.
                    errorMsg = errorMsg.toLowerCase();
                    if (errorMsg.contains("SSLException".toLowerCase()) || errorMsg.contains("SSLHandshakeException".toLowerCase()) || errorMsg.contains("SSLKeyException".toLowerCase()) ||
                            errorMsg.contains("SSLPeerUnverifiedException".toLowerCase()) || errorMsg.contains("SSLProtocolException".toLowerCase()))
                        checkCertificate(true);
                }
            }
        }
    }

    /**
     * 检查并更新证书,安全起见多个入口使用同一个线程
     *
     * @param force
     */
    public static synchronized void checkCertificate(boolean force) {
        // Being static synchronized, two callers cannot both read checking as false and start two
        // runs, because startUpdate sets the flag while this lock is still held.
        NeoLog.error(TAG, "doing: " + checking);
        if (!checking) {
            NeoLog.debug(TAG, "force: " + force);
            if (force) {
                new CertificateChecker().startUpdate();
                // The timestamp is stored as soon as the thread is started, not when the run
                // succeeds, so a failed forced run still counts as today's check for later
                // non-forced calls.
                SecurePrefs.putPrivateLong(XApplication.getContext(), "key_last_check_certificate_date", System.currentTimeMillis());
            } else {
                // A missing timestamp reads as 0L, so the first non-forced call normally starts a
                // check.
                long lastCheckTime = SecurePrefs.getPrivateLong(XApplication.getContext(), "key_last_check_certificate_date", 0L);
                long currentTime = System.currentTimeMillis();
                if (DateUtils2.isSameDay(lastCheckTime, currentTime)) {
                    //checked today
                    NeoLog.debug(TAG, "Had checked certificate today,aband.");
                } else {
                    //update
                    new CertificateChecker().startUpdate();
                    SecurePrefs.putPrivateLong(XApplication.getContext(), "key_last_check_certificate_date", currentTime);
                }
            }
        }
    }

    /**
     * 启动证书更新
     */
    private void startUpdate() {
        NeoLog.error(TAG, "Check and update certificate start.");
        // Set on the caller's thread, still inside checkCertificate's lock, so the next caller
        // sees it before this thread even starts.
        checking = true;
        new Thread() {
            @Override
            public void run() {
                ensureCertDir();

                // On failure each stage hands null or an empty list to the next, and each later
                // stage treats that as nothing to do, so the chain still reaches its end and
                // clears checking.
                String certificateListJson = requestCertificateList();
                String jsonArrayStr = verifySignature(certificateListJson);
                List<CertificateModel> certificateList = parseCertificateList(jsonArrayStr);
                certificateList = filterExistingCertificates(certificateList);
                boolean changed = downloadCertificates(certificateList);
                // Only true when at least one downloaded file passed its hash check.
                if (changed) {
                    resetVolley();
                }
                checking = false;
            }
        }.start();
    }

    /**
     * 创建证书存放的文件夹
     */
    private void ensureCertDir() {
        NeoLog.debug(TAG, CERTIFICATE_DIR);
        File certDir = new File(CERTIFICATE_DIR);
        if (!certDir.exists()) {
            certDir.mkdirs();
        }
    }

    /**
     * 从服务器获取证书列表
     *
     * @return 证书列表json
     */
    private String requestCertificateList() {
        // Returns the response body text only for HTTP 200; any other status, or an IOException
        // while connecting, writing or reading, yields null. The finally block disconnects the
        // connection in every case.
        String result = null;
        HttpURLConnection connection = null;
        NeoLog.debug(TAG, "Request start.");
        try {
            URL url = new URL(ApiUrls.certificatesUrl());
            connection = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
            // Redirect handling copies the process-wide HttpURLConnection.getFollowRedirects()
            // default onto this connection.
            connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());

            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            byte[] body = buildRequestBody();
            // A body is only written when there are params; with the shown params the map always
            // holds the four device entries, so a body is sent.
            if (body != null) {
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Type", getContentType());
                DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                dataOutputStream.write(body);
                dataOutputStream.close();
            }
            NeoLog.debug(TAG, "response code:" + connection.getResponseCode());
            // HttpURLConnection caches the status after the first getResponseCode call, so calling
            // it again here sends no second request.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = readStream(connection.getInputStream());
                NeoLog.debug(TAG, "response result:" + result);
            }
        } catch (IOException e) {
            e.printStackTrace();
            NeoLog.error(TAG, "HTTP request failed!");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Protected so a subclass can change the params. Device fields go in first, then addAuthParams
     * adds the auth fields and computes the signature over the map as filled so far.
     */
    protected Map<String, String> buildRequestParams() {
        Map<String, String> baseParams = new HashMap<>();
        addDeviceParams(baseParams);
        addAuthParams(baseParams);
        return baseParams;
    }

    private void addDeviceParams(Map<String, String> params) {
        if (null != params) {
            params.put("os_platform", "android");
            params.put("os_version", android.os.Build.VERSION.RELEASE);
            params.put("apk_version", String.valueOf(ApiConfig.configRevision));
            // The current time in milliseconds, so the params, and thus the signature, differ from
            // one request to the next.
            params.put("time_stamp", String.valueOf(System.currentTimeMillis()));
        }
    }

    private void addAuthParams(Map<String, String> params) {
        // Auth fields are added only when an access key is stored; otherwise the request carries
        // just the device fields.
        if (null != params && !TextUtils.isEmpty(AccountPrefs.getAccessKey(XApplication.getContext()))) {
            params.put("access_key", AccountPrefs.getAccessKey(XApplication.getContext()));
            params.put("secret_key", AccountPrefs.getSecretKey(XApplication.getContext()));
            // secret_key is in the map only while HashUtils.signParams receives it with the other
            // params, and it is removed right after, so the body carries access_key and sign but
            // not the secret. sign is put in after signing, so it is not part of the signed map.
            String signature = HashUtils.signParams(params);
            params.put("sign", signature);
            params.remove("secret_key");
        }
    }

    public byte[] buildRequestBody() {
        Map<String, String> params = buildRequestParams();
        // Returns null when the map is null or empty, and requestCertificateList then sends the
        // POST without a body.
        return (null != params && params.size() > 0) ? encodeParams(params, getCharset()) : null;
    }

    /**
     * Returns which charset to use when sending the POST body.  Override for a different character set.
     *
     * @return UTF-8
     */
    protected String getCharset() {
        return "UTF-8";
    }

    /**
     * Returns which content-type to use when sending the POST body.  Override for a difference content-type.
     *
     * @return String post content type, application/x-www-form-urlencoded
     */
    public String getContentType() {
        // With the default charset this yields "application/x-www-form-urlencoded; charset=UTF-8".
        return "application/x-www-form-urlencoded; charset=" + getCharset();
    }

    /**
     * Converts <code>params</code> into an application/x-www-form-urlencoded
     * encoded string.
     */
    private byte[] encodeParams(Map<String, String> params, String paramsEncoding) {
        // Each key and value is URL-encoded and followed by '&', so {a=1, b=x y} becomes
        // "a=1&b=x+y&" with a trailing '&'; the HashMap's iteration order decides the order of the
        // pairs.
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            // An unknown charset name becomes an unchecked RuntimeException, which
            // requestCertificateList's IOException handler does not catch.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and decodes the bytes with the platform
     * default charset; a null stream gives null.
     */
    private String readStream(InputStream is) {
        if (null == is) {
            return null;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int length;
            while ((length = is.read(buffer)) != -1) {
                bo.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            NeoLog.error(TAG, "Stream read or write error!");
        } finally {
            try {
                if (null != bo) {
                    bo.close();
                }
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                NeoLog.error(TAG, "Stream close error!");
            }
            // Because it returns from finally, a read error still yields the bytes that arrived
            // before it, never an exception.
            byte[] response = bo.toByteArray();
            return new String(response);
        }
    }

    /**
     * 检验签名
     *
     * @param jsonStr response json string
     * @return 通过签名校验后返回certificates字段的json值
     */
    private String verifySignature(String jsonStr) {
        NeoLog.debug(TAG, "Verify signature start.");
        String certificatsListJson = null;
        // Expects a JSON object with "certificates" and "signature" values. A null input,
        // malformed JSON, a missing key or a failed check all give null.
        if (null != jsonStr) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                certificatsListJson = jsonObject.getString("certificates");
                String sign = jsonObject.getString("signature");
                //校验签名
                String trimCertificatsListJson = certificatsListJson.replace("\\/", "/");    //还原被转义的斜杠后再校验
                boolean result = SignatureVerifier.verifySignature(PUBLIC_KEY, trimCertificatsListJson, sign);
                if (result) {
                    NeoLog.debug(TAG, "Verify signature success.");
                    // The returned string is the original value with its escaped slashes; only the
                    // copy that was verified had them replaced.
                    return certificatsListJson;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        NeoLog.error(TAG, "Verify signature failed.");
        return null;
    }

    private List<CertificateModel> parseCertificateList(String jsonArrayStr) {
        NeoLog.debug(TAG, "Parse certificates start.");
        // Null or empty input gives null, not an empty list.
        if (TextUtils.isEmpty(jsonArrayStr))
            return null;
        List<CertificateModel> certificates = new ArrayList<>();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(jsonArrayStr);
            JSONObject certificateObject;
            // Each element must be an object with hashCode and url keys; a JSONException stops the
            // loop, and the entries parsed before it are still returned.
            for (int i = 0; i < jsonArray.length(); i++) {
                certificateObject = jsonArray.getJSONObject(i);
                if (certificateObject != null) {
                    CertificateModel certificate = new CertificateModel();
                    certificate.setHashCode(certificateObject.getString("hashCode"));
                    certificate.setUrl(certificateObject.getString("url"));
                    NeoLog.debug(TAG, "Certificate-" + i + certificate.toString());
                    certificates.add(certificate);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return certificates;
    }

    private List<CertificateModel> filterExistingCertificates(List<CertificateModel> certificates) {
        NeoLog.debug(TAG, "Filte exist certificate start.");
        // Null or empty input gives null, which downloadCertificates treats as nothing to
        // download.
        if (null == certificates || certificates.size() == 0) {
            NeoLog.error(TAG, "Certificate list is empty.");
            return null;
        }
        List<String> existHashCodes = loadExistingHashes();
        // The iterator's remove lets entries be dropped while looping. An entry is dropped as soon
        // as its hash equals any known hash, such as the hash of a file already in the directory,
        // so that file is not fetched again.
        Iterator<CertificateModel> it = certificates.iterator();
        while (it.hasNext()) {
            CertificateModel certificate = it.next();
            for (String existHashCode : existHashCodes) {
                if (TextUtils.equals(certificate.getHashCode(), existHashCode)) {
                    NeoLog.debug(TAG, "Exist certificate,remove it from list.");
                    it.remove();
                    break;
                }
            }
        }
        return certificates;
    }

    private List<String> loadExistingHashes() {
        NeoLog.debug(TAG, "Start load exist hash code of certificate.");
        List<String> hashes = new ArrayList<>();
        // Collects hashes from two certificate files bundled in the app's assets and from every
        // regular file in CERTIFICATE_DIR; an IOException at any point ends collection and returns
        // the hashes gathered so far.
        try {
            //读取assets文件夹下内置的证书的hashcode
            String hashcode = StreamHasher.computeSha256(XApplication.getContext().getAssets().open("nubia.com.crt"));
            if (!TextUtils.isEmpty(hashcode)) {
                hashes.add(hashcode);
            }
            hashcode = StreamHasher.computeSha256(XApplication.getContext().getAssets().open("ufoto.com.cn.crt"));
            if (!TextUtils.isEmpty(hashcode)) {
                hashes.add(hashcode);
            }
            //读取文件夹下文件的hashcode
            File certificatDir = new File(CERTIFICATE_DIR);
            File[] files = certificatDir.listFiles();
            if (null != files) {
                for (File file : files) {
                    NeoLog.debug(TAG, "File in certificate dir:" + file.getAbsolutePath());
                    if (file.isFile()) {
                        hashcode = StreamHasher.computeSha256(new FileInputStream(file));
                        if (!TextUtils.isEmpty(hashcode)) {
                            hashes.add(hashcode);
                        }
                    }
                }
            }
        } catch (IOException e) {
            NeoLog.debug(TAG, "Load exist hash code error.");
            e.printStackTrace();
        }
        return hashes;
    }

    private boolean downloadCertificates(List<CertificateModel> certificates) {
        NeoLog.debug(TAG, "Download certificates start.");
        // A null or empty list returns false without any network access.
        if (null == certificates || certificates.size() == 0) {
            NeoLog.error(TAG, "Certificate list is empty.");
            return false;
        }
        boolean changed = false;
        for (CertificateModel certificate : certificates) {
            // Files are fetched one by one, and each saved file is kept only when its hash equals
            // the hashCode given for it in the signed list.
            String certificateFilePath = downloadFile(certificate.getUrl());
            boolean verifyHashResult = verifyFileHash(certificate.getHashCode(), certificateFilePath);
            if (verifyHashResult) {
                NeoLog.error(TAG, "文件HashCode校验通过");
                certificate.setFilePath(certificateFilePath);
                changed = true;
            } else {
                NeoLog.error(TAG, "文件HashCode校验失败");
                // Deleting also removes a file left partly written by a failed download, because
                // downloadFile returns the path as soon as it has built it.
                if (!TextUtils.isEmpty(certificateFilePath)) {
                    File failedFile = new File(certificateFilePath);
                    if (failedFile.exists() && !failedFile.delete()) {
                        NeoLog.error(TAG, "Delete certificate file failed:" + certificateFilePath);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * False when either argument is empty, including a failed download whose path is null, or when
     * the file cannot be opened.
     */
    private boolean verifyFileHash(String hash, String filePath) {
        if (TextUtils.isEmpty(hash) || TextUtils.isEmpty(filePath))
            return false;
        try {
            String fileHash = StreamHasher.computeSha256(new FileInputStream(new File(filePath)));
            // TextUtils.equals is an exact, case-sensitive match, so the server's hashCode must
            // use the same text form as the output of StreamHasher.computeSha256.
            return TextUtils.equals(hash, fileHash);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * GETs the URL into a new file in CERTIFICATE_DIR and returns that file's path. The path is
     * null when the status isn't 200 or when the request fails before the status is read.
     */
    private String downloadFile(String downloadUrl) {
        URL url;
        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        String savePath = null;
        NeoLog.debug(TAG, "download url:" + downloadUrl);
        try {
            url = new URL(downloadUrl);
            connection = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
            connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());

            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.addRequestProperty("Content-Type", getContentType());
            connection.addRequestProperty("Connection", "Keep-Alive");
            NeoLog.debug(TAG, "response code:" + connection.getResponseCode());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The path is only built after a 200 response, so non-200 replies create no file.
                savePath = CERTIFICATE_DIR + File.separator + buildFileName(downloadUrl);
                NeoLog.debug(TAG, "Save download file to path:" + savePath);

                File file = new File(savePath);
                fos = new FileOutputStream(file);
                is = connection.getInputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    // 将获取到的流写入文件中
                    fos.write(buffer, 0, length);
                }
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
            NeoLog.error(TAG, "HTTP request failed!");
        } catch (IOException e) {
            e.printStackTrace();
            NeoLog.error(TAG, "HTTP request failed!");
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
                if (null != is) {
                    is.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                NeoLog.error(TAG, "Stream close error!");
            }
            // Returning from finally yields the path even if copying failed midway, so the hash
            // check in downloadCertificates must reject the partial file.
            return savePath;
        }
    }

    private String buildFileName(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl))
            return null;

        String defaultFileName = System.currentTimeMillis() + ".crt";
        if (downloadUrl.contains("/")) {
            String urlFileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
            if (!TextUtils.isEmpty(urlFileName) && urlFileName.contains(".")) {
                return urlFileName.substring(0, urlFileName.lastIndexOf(".")) + "_" + System.currentTimeMillis() + "." + urlFileName.substring(urlFileName.lastIndexOf(".") + 1);
            }
        }
        return defaultFileName;
    }

    private void resetVolley() {
        NeoLog.error(TAG, "Reset Volley instance start.");
        // Only reached from the worker thread, after at least one new certificate file was kept.
        VolleyRequestManager.INSTANCE.reset();
    }

    /**
     * Holds one entry of the server list: hashCode and url from the parsed JSON, and filePath once
     * the downloaded file has passed its hash check. It is non-static, so each instance is tied to
     * the CertificateChecker that created it.
     */
    class CertificateModel {

        private String hashCode;
        private String url;
        private String filePath;

        public String getHashCode() {
            return hashCode;
        }

        public void setHashCode(String hashCode) {
            this.hashCode = hashCode;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setFilePath(String file) {
            this.filePath = file;
        }

        @Override
        public String toString() {
            return "CertificateModel{" +
                    "hashCode='" + hashCode + '\'' +
                    ", url='" + url + '\'' +
                    ", filePath='" + filePath + '\'' +
                    '}';
        }
    }
}
