/*
 * Measures network reachability. probe runs probeHost on a fixed host, which checks for an active
 * connection, records the network type and times a DNS lookup and a TCP connect separately. probe
 * then times a lookup plus connect to a second fixed host into the same result. All outcomes go
 * into one ProbeResult, whose fields keep their defaults when a step fails, and errorMessage holds
 * the message of the latest IOException.
 */
package cn.dradaria.neoshare.network.diagnostic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NetworkProbe {

    /**
     * Caps only the TCP connect step of each probe; the DNS lookups before it have no timeout
     * here.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    public static ProbeResult probe(Context context) {
        // The result is null only when the first URL literal fails to parse. The second timing
        // runs even when probeHost returned early for lack of a connection, and its error message
        // then replaces any earlier one.
        ProbeResult baiduResult = null;
        try {
            URL url = new URL("http://media.example:80");
            baiduResult = probeHost(url, context);
            checkBaidu(baiduResult);
        } catch (MalformedURLException e) {
            //不做任何处理
        }
        return baiduResult;
    }

    private static void checkBaidu(ProbeResult baiduResult) {
        // Times the lookup and connect together, so 30 ms of DNS plus 20 ms of connect stores 50.
        // On failure the field stays 0 and errorMessage is overwritten. The result passed in must
        // not be null.
        try {
            URL url = new URL("https://baidu.com:80");
            long start = System.currentTimeMillis();
            String ip = InetAddress.getByName(url.getHost()).getHostAddress();
            // A connect timeout bounds how long an unreachable host can block.
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ip, url.getPort()), CONNECT_TIMEOUT_MS);
            socket.close();
            long end = System.currentTimeMillis();
            baiduResult.baiduTimeMs = (int) (end - start);
        } catch (IOException e) {
            baiduResult.errorMessage = e.getMessage();
        }
    }

    public static ProbeResult probeHost(URL url, Context context) {
        ProbeResult result = new ProbeResult();

        // Without an active, connected network the result keeps its defaults: networkType "NCON",
        // zero timings and null strings.
        if (!isNetworkAvailable(context)) {
            return result;
        }
        result.networkType = getNetworkType(context);

        try {
            long before = System.currentTimeMillis();
            String ip = InetAddress.getByName(url.getHost()).getHostAddress();
            long dnsTime = System.currentTimeMillis();
            Socket socket = new Socket();
            // url.getPort() is -1 when the URL has no explicit port, and InetSocketAddress rejects
            // that, so callers must pass URLs with a port, as probe does.
            socket.connect(new InetSocketAddress(ip, url.getPort()), CONNECT_TIMEOUT_MS);
            socket.close();
            long connectTime = System.currentTimeMillis();

            // The timings split at the moment the lookup returned: a lookup ending 40 ms after
            // start and a connect ending 25 ms later give dnsTimeMs 40 and connectTimeMs 25. These
            // and the host fields are set only once both steps succeed.
            result.dnsTimeMs = (int) (dnsTime - before);
            result.connectTimeMs = (int) (connectTime - dnsTime);
            result.host = url.getHost();
            result.ip = ip;
            result.localIp = Inet4Address.getLocalHost().getHostAddress();
            result.timestamp = formatNow();
        } catch (IOException e) {
            result.errorMessage = e.getMessage();
        }
        return result;
    }

    public static String formatNow() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // pattern gives local time to the millisecond.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return dateFormat.format(new Date());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // Returns a type name such as "WIFI" or "MOBILE", or null when there is no active network.
        return networkInfo != null ? networkInfo.getTypeName() : null;
    }

    /**
     * A plain holder filled by probeHost and the second timing step; int timings stay 0 when a
     * step did not complete.
     */
    public static class ProbeResult {

        public String host;
        public String ip;
        public String localIp;
        public String timestamp;

        public int dnsTimeMs;
        public int connectTimeMs;
        public int baiduTimeMs;

        public String errorMessage;

        public String networkType = "NCON";
    }
}
