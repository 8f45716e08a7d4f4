package cn.dradaria.oauthsdk.stub;

import cn.dradaria.accountsdk.stub.AccountServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the OAuth server of the vendor's accounts (a sign-in service, which is not rebuilt),
 * a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) for one client, the app, with its id
 * and secret:
 * <ul>
 * <li>GET /oauth2/authorize (client_id, redirect_uri, response_type "code", scope, state): the sign-in
 * page, a form with the account's name and password and the choice to allow or deny.</li>
 * <li>POST /oauth2/authorize (the same fields, "name", "password", "decision"): allowed, with a name and
 * password that the running account server stand-in knows ({@link AccountServer#uniqueCodeOf}), it
 * issues a code for that account and redirects to redirect_uri?code=..&amp;state=..; denied, to
 * redirect_uri?error=access_denied&amp;state=..; a wrong password shows the page again.</li>
 * <li>POST /oauth2/token (client_id, client_secret, redirect_uri, code, grant_type
 * "authorization_code"): for a code that it issued to this client and redirect_uri and that was not
 * used yet, {"code":0,"message":"success","response":{"access_token","expires_in","refresh_token",
 * "openId","scope"}}; otherwise {"code":...,"message":...} without a response.</li>
 * </ul>
 * {@link #start()} sets system property neoshare.oauth.base, which the oauth SDK's NetConfig reads.
 */
public class OAuthServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static final int ERR_CLIENT = 40001;
    public static final int ERR_GRANT = 40002;
    public static final int ERR_GRANT_TYPE = 40003;

    /** Lifetime of an access token in seconds (90 days). */
    public static final int TOKEN_LIFETIME = 7776000;

    private final String clientId;
    private final String clientSecret;
    private final HttpServer server;

    /** An issued code: the account, the client and the redirect it was issued for. */
    private static class Grant {
        String uniqueCode;
        String clientId;
        String redirectUri;
        String scope;
    }

    private final Map<String, Grant> codes = new HashMap<String, Grant>();
    private final Map<String, String> accountsByToken = new HashMap<String, String>();

    public OAuthServer(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth2/authorize", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                authorize(exchange);
            }
        });
        server.createContext("/oauth2/token", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                token(exchange);
            }
        });
    }

    public OAuthServer start() {
        server.start();
        System.setProperty("neoshare.oauth.base", baseUrl());
        return this;
    }

    public void stop() {
        System.clearProperty("neoshare.oauth.base");
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The unique code of the account that an access token was issued for, or null. */
    public synchronized String accountOf(String accessToken) {
        return accountsByToken.get(accessToken);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> params = parseForm(post ? readBody(exchange) : exchange.getRequestURI().getRawQuery());
        String redirect = params.get("redirect_uri");
        if (!clientId.equals(params.get("client_id")) || redirect == null || redirect.isEmpty()) {
            send(exchange, 400, "text/html", page(params, "Unknown client."));
            return;
        }
        if (!"code".equals(params.get("response_type"))) {
            redirect(exchange, redirect, "error=unsupported_response_type", params);
            return;
        }
        if (!post) {
            send(exchange, 200, "text/html", page(params, ""));
            return;
        }
        if (!"allow".equals(params.get("decision"))) {
            redirect(exchange, redirect, "error=access_denied&error_description=" + encode("the user denied access"),
                    params);
            return;
        }
        String uniqueCode = AccountServer.uniqueCodeOf(params.get("name"), params.get("password"));
        if (uniqueCode == null) {
            send(exchange, 200, "text/html", page(params, "Wrong name or password."));
            return;
        }
        Grant grant = new Grant();
        grant.uniqueCode = uniqueCode;
        grant.clientId = clientId;
        grant.redirectUri = redirect;
        grant.scope = params.get("scope");
        String code = UUID.randomUUID().toString().replace("-", "");
        synchronized (this) {
            codes.put(code, grant);
        }
        redirect(exchange, redirect, "code=" + code, params);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(readBody(exchange));
        JSONObject answer = new JSONObject();
        try {
            if (!clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret"))) {
                answer.put("code", ERR_CLIENT).put("message", "invalid_client");
            } else if (!"authorization_code".equals(params.get("grant_type"))) {
                answer.put("code", ERR_GRANT_TYPE).put("message", "unsupported_grant_type");
            } else {
                Grant grant;
                synchronized (this) {
                    grant = codes.remove(params.get("code"));
                }
                if (grant == null || !grant.clientId.equals(params.get("client_id"))
                        || !grant.redirectUri.equals(params.get("redirect_uri"))) {
                    answer.put("code", ERR_GRANT).put("message", "invalid_grant");
                } else {
                    String accessToken = UUID.randomUUID().toString().replace("-", "");
                    synchronized (this) {
                        accountsByToken.put(accessToken, grant.uniqueCode);
                    }
                    JSONObject response = new JSONObject();
                    response.put("access_token", accessToken);
                    response.put("expires_in", TOKEN_LIFETIME);
                    response.put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
                    response.put("openId", grant.uniqueCode);
                    response.put("scope", grant.scope);
                    answer.put("code", 0).put("message", "success").put("response", response);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    private void redirect(HttpExchange exchange, String redirectUri, String result, Map<String, String> params)
            throws IOException {
        String state = params.get("state");
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + result
                + (state == null ? "" : "&state=" + encode(state));
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static String page(Map<String, String> params, String message) {
        StringBuilder html = new StringBuilder("<html><body><p>").append(escape(message)).append("</p>")
                .append("<form method=\"post\" action=\"/oauth2/authorize\">");
        for (String key : new String[] {"client_id", "redirect_uri", "response_type", "scope", "state"}) {
            if (params.get(key) != null) {
                html.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                        .append(escape(params.get(key))).append("\"/>");
            }
        }
        return html.append("<input name=\"name\"/><input type=\"password\" name=\"password\"/>")
                .append("<button name=\"decision\" value=\"allow\">Allow</button>")
                .append("<button name=\"decision\" value=\"deny\">Deny</button></form></body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), UTF8);
    }

    /** Form or query parameters; the SDK's authorize link carries its values unencoded, which decode as they are. */
    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
