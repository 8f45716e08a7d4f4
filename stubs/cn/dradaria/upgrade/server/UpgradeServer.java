/*
 * Stand-in for the upgrade service's server, which cannot be had: a small HTTP server on
 * 127.0.0.1 (point the SDK at it with the system property neoshare.upgrade.base). It keeps the
 * releases that are published to it, by the app's unique key, and answers the version check from
 * them: the request's values are decrypted with the app's keys, and the answer is encrypted with
 * them, as the SDK's encryption client does. It serves the APKs and keeps the upgrade reports.
 */
package cn.dradaria.upgrade.server;

import cn.dradaria.upgrade.util.Md5Util;
import cn.dradaria.upgrade.util.encode.crypto.DefaultEncryptClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpgradeServer {

    private static final class Release {
        int versionCode;
        String versionName;
        String packageName;
        String description;
        boolean force;
        byte[] apk;
    }

    /** app secret (auth_token_id) → app key */
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    /** unique key → latest release */
    private final Map<String, Release> releases = new ConcurrentHashMap<>();
    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final DefaultEncryptClient crypto = new DefaultEncryptClient();
    private HttpServer server;

    public void addApp(String appKey, String secret) {
        apps.put(secret, appKey);
    }

    public void publish(String uniqueKey, String packageName, int versionCode, String versionName,
            String description, boolean force, byte[] apk) {
        Release r = new Release();
        r.versionCode = versionCode;
        r.versionName = versionName;
        r.packageName = packageName;
        r.description = description;
        r.force = force;
        r.apk = apk;
        releases.put(uniqueKey, r);
    }

    /** The upgrade reports received, their values decrypted. */
    public List<Map<String, String>> reports() {
        return reports;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/service/get_version.do", this::version);
        server.createContext("/service/upgrade_report.do", this::report);
        server.createContext("/apk/", exchange -> {
            String key = exchange.getRequestURI().getPath().substring("/apk/".length()).replace(".apk", "");
            Release r = releases.get(key);
            if (r == null) {
                send(exchange, 404, new byte[0]);
            } else {
                // the SDK takes any other type as a hijacked download
                exchange.getResponseHeaders().set("Content-Type", "application/ausp");
                send(exchange, 200, r.apk);
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The request's values, decrypted with the keys of the app that auth_token_id names; null for an unknown app. */
    private Map<String, String> request(HttpExchange exchange, String[] keyOut) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
        }
        Map<String, String> raw = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                raw.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String secret = raw.get("auth_token_id");
        String appKey = secret == null ? null : apps.get(secret);
        if (appKey == null) {
            return null;
        }
        keyOut[0] = appKey;
        keyOut[1] = secret;
        Map<String, String> values = new HashMap<>();
        try {
            for (Map.Entry<String, String> e : raw.entrySet()) {
                values.put(e.getKey(), "auth_token_id".equals(e.getKey()) ? e.getValue()
                        : crypto.decrypt(e.getValue(), secret, appKey));
            }
        } catch (Exception e) {
            return null;
        }
        return values;
    }

    private void answer(HttpExchange exchange, JSONObject json, String appKey, String secret) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("body", json.toString());
        try {
            crypto.encryptParams(body, appKey, secret);
        } catch (Exception e) {
            send(exchange, 500, new byte[0]);
            return;
        }
        send(exchange, 200, ((String) body.get("body")).getBytes(StandardCharsets.UTF_8));
    }

    private void version(HttpExchange exchange) throws IOException {
        String[] keys = new String[2];
        Map<String, String> values = request(exchange, keys);
        if (values == null) {
            send(exchange, 600, "unknown app".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            Release r = releases.get(values.get("unique_key"));
            int current = Integer.parseInt(values.get("version_code"));
            JSONObject data = new JSONObject();
            data.put("update", r != null && r.versionCode > current);
            if (r != null && r.versionCode > current) {
                data.put("version", r.versionName);
                data.put("to_version_code", String.valueOf(r.versionCode));
                data.put("from_version_code", String.valueOf(current));
                data.put("upgrade_content", r.description);
                data.put("is_force", r.force);
                data.put("package_name", r.packageName);
                data.put("file_size", r.apk.length);
                data.put("check_sum_new", Md5Util.bytesToHex(MessageDigest.getInstance("MD5").digest(r.apk)));
                data.put("apk_url", baseUrl() + "apk/" + values.get("unique_key") + ".apk");
            }
            answer(exchange, new JSONObject().put("code", 0).put("message", "").put("data", data), keys[0], keys[1]);
        } catch (Exception e) {
            send(exchange, 600, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void report(HttpExchange exchange) throws IOException {
        String[] keys = new String[2];
        Map<String, String> values = request(exchange, keys);
        if (values == null) {
            send(exchange, 600, "unknown app".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reports.add(values);
        try {
            answer(exchange, new JSONObject().put("code", 0).put("message", ""), keys[0], keys[1]);
        } catch (Exception e) {
            send(exchange, 500, new byte[0]);
        }
    }
}
