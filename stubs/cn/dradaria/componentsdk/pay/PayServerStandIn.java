package cn.dradaria.componentsdk.pay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the pay component's billing server, which is not rebuilt. A small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) that keeps the orders it is asked for and answers:
 * <ul>
 * <li>POST pay/order (the order's parameters and "channel"): {"code":0,"data":...}, the channel's
 * pay order (a query string for Alipay and UnionPay, a JSON object for WeChat Pay); 3002 when
 * app_id or cp_order_id is missing.</li>
 * <li>POST pay/verify (app_id, cp_order_id): {"code":0,"data":"0"} while the order is unpaid, and
 * "1" only after a test's own call to {@link #setPaid}; 3004 for an unknown order.</li>
 * </ul>
 * Every order answers unpaid: nothing here ever takes a payment.
 * {@link #start()} sets system property neoshare.pay.base to its base.
 */
public final class PayServerStandIn {

    private static final Map<String, Map<String, String>> ORDERS = new ConcurrentHashMap<>();
    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    private PayServerStandIn() {
    }

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.createContext("/pay/order", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    Map<String, String> params = form(exchange);
                    String key = key(params);
                    if (key == null) {
                        answer(exchange, 3002, null);
                        return;
                    }
                    ORDERS.put(key, params);
                    String tradeNo = "T" + Math.abs(key.hashCode());
                    if ("wxpay".equals(params.get("channel"))) {
                        JSONObject order = new JSONObject();
                        try {
                            order.put("appid", PayConstants.wxAppId);
                            order.put("partnerid", params.get("app_id"));
                            order.put("prepayid", tradeNo);
                            order.put("package", "Sign=WXPay");
                            order.put("noncestr", params.get("cp_order_id"));
                            order.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                            order.put("sign", params.get("cp_order_sign"));
                        } catch (JSONException e) {
                            throw new IOException(e);
                        }
                        answer(exchange, 0, order);
                    } else {
                        answer(exchange, 0, "out_trade_no=" + tradeNo + "&total_fee=" + params.get("amount")
                                + "&subject=" + params.get("product_name"));
                    }
                }
            });
            server.createContext("/pay/verify", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String key = key(form(exchange));
                    if (key == null || !ORDERS.containsKey(key)) {
                        answer(exchange, 3004, null);
                    } else {
                        answer(exchange, 0, PAID.contains(key) ? "1" : "0");
                    }
                }
            });
            server.start();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("neoshare.pay.base", base);
        return base;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        System.clearProperty("neoshare.pay.base");
        ORDERS.clear();
        PAID.clear();
    }

    /** For a test only: marks the order of this app id and order id paid. */
    public static void setPaid(String appId, String cpOrderId) {
        PAID.add(appId + "/" + cpOrderId);
    }

    /** The parameters of the orders asked for, by "app_id/cp_order_id". */
    public static Map<String, Map<String, String>> orders() {
        return ORDERS;
    }

    private static String key(Map<String, String> params) {
        String appId = params.get("app_id");
        String orderId = params.get("cp_order_id");
        if (appId == null || appId.isEmpty() || orderId == null || orderId.isEmpty()) {
            return null;
        }
        return appId + "/" + orderId;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            body.write(buffer, 0, read);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(body.toByteArray(), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int code, Object data) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            answer.put("code", code);
            answer.put("data", data == null ? JSONObject.NULL : data);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
