package cn.dradaria.apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's content API server (the paths of constants.ApiUrls on ApiConfig's bases).
 * A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that keeps what is posted in its
 * {@link Store} and answers from what it holds. Answers use the app's envelope
 * {"code":"0","message":"","data":...}; a handler throws {@link ApiError} for an error code.
 * <p>
 * Each group of endpoints is a class of this package implementing {@link Endpoints}, listed in
 * {@link #ENDPOINTS}; {@link #start()} installs each.
 */
public final class ApiServer {

    /** Answers one path. The returned value becomes the envelope's data (null: no data). */
    public interface Handler {
        Object handle(Call call) throws ApiError;
    }

    /** A handler's raw answer, sent as it is instead of the envelope. */
    public static final class Raw {
        final String contentType;
        final byte[] body;

        public Raw(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** The groups of endpoints, installed in this order. */
    private static final Endpoints[] ENDPOINTS = {new AccountEndpoints(), new FeedEndpoints(), new ProfileEndpoints(),
            new DiscoveryEndpoints(), new CircleEndpoints(), new PublishEndpoints(), new WalletEndpoints(),
            new SocialEndpoints(), new LaunchEndpoints(), new CustomLabelEndpoints()};
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static final Store STORE = new Store();
    private static final Gson GSON = new Gson();
    private static HttpServer server;
    private static ExecutorService executor;
    /** When the last call was answered (System.nanoTime). */
    private static volatile long lastAnswered;

    private ApiServer() {
    }

    /** Registers the handler of a path relative to the base, e.g. "feed/get_feed.action". */
    public static void register(String path, Handler handler) {
        HANDLERS.put(trim(path), handler);
    }

    public static Store store() {
        return STORE;
    }

    /**
     * Binds 127.0.0.1 on the port of system property neoshare.api.port (the pom always sets it: 8090
     * unless -Dapi.port is given; a busy one fails with a BindException; only where it is unset does
     * a busy default 8090 fall back to a free port) and sets neoshare.api.base to the server's base.
     * The bound port is kept in neoshare.api.port, so a restart in this JVM keeps the base. A run
     * gives the server its data in the JSON file that system property neoshare.api.data names:
     * {"table": [row, ...], ...}, added to the store on the first start.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            installEndpoints();
            loadData();
            String configured = System.getProperty("neoshare.api.port");
            int port = configured == null ? 8090 : Integer.parseInt(configured);
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            HttpServer created;
            try {
                created = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            } catch (BindException e) {
                if (configured != null) {
                    throw e;
                }
                created = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            }
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "ApiServer");
                thread.setDaemon(true);
                return thread;
            });
            created.setExecutor(executor);
            created.createContext("/", ApiServer::serve);
            created.start();
            server = created;
        }
        // set on every start: a test may have cleared the base since the server came up
        int bound = server.getAddress().getPort();
        System.setProperty("neoshare.api.port", String.valueOf(bound));
        System.setProperty("neoshare.api.base", "http://127.0.0.1:" + bound + "/");
        return System.getProperty("neoshare.api.base");
    }

    /**
     * Waits, two seconds at the most, until no call has come for a tenth of a second: the screens of a test that
     * has ended may still be calling, and a test that starts clears the store under them (their calls would then
     * be answered as from a user whose session is gone).
     */
    public static void awaitQuiet() throws InterruptedException {
        long end = System.nanoTime() + 2000000000L;
        while (System.nanoTime() - lastAnswered < 100000000L && System.nanoTime() < end) {
            Thread.sleep(20);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private static void installEndpoints() {
        for (Endpoints endpoints : ENDPOINTS) {
            endpoints.install();
        }
    }

    private static boolean loaded;

    private static void loadData() throws IOException {
        String file = System.getProperty("neoshare.api.data");
        if (file == null || loaded) {
            return;
        }
        loaded = true;
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        for (Map.Entry<String, JsonElement> table : new JsonParser().parse(text).getAsJsonObject().entrySet()) {
            for (JsonElement row : table.getValue().getAsJsonArray()) {
                STORE.add(table.getKey(), row.getAsJsonObject());
            }
        }
    }

    private static String trim(String path) {
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return path.substring(start);
    }

    /** The handler of a path, or of its longest tail that has one (a base may add segments). */
    private static Handler find(String path) {
        String rest = trim(path);
        while (true) {
            Handler handler = HANDLERS.get(rest);
            int slash = rest.indexOf('/');
            if (handler != null || slash < 0) {
                return handler;
            }
            rest = rest.substring(slash + 1);
        }
    }

    /** The request's path: one that starts with "//" (a base with a slash before a path) is no host. */
    static String pathOf(java.net.URI uri) {
        return uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getAuthority() + uri.getPath() : uri.getPath();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            Handler handler = find(pathOf(exchange.getRequestURI()));
            if (handler == null) {
                send(exchange, 404, "application/json", envelope("404", "no endpoint " + pathOf(exchange.getRequestURI()), null));
                return;
            }
            Object answer;
            try {
                answer = handler.handle(new Call(exchange));
            } catch (ApiError error) {
                send(exchange, 200, "application/json", envelope(error.code, error.getMessage(), null));
                return;
            }
            if (answer instanceof Raw) {
                send(exchange, 200, ((Raw) answer).contentType, ((Raw) answer).body);
            } else {
                send(exchange, 200, "application/json", envelope("0", "", answer));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", envelope("500", String.valueOf(e), null));
        } finally {
            exchange.close();
            lastAnswered = System.nanoTime();
        }
    }

    private static byte[] envelope(String code, String message, Object data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("message", message);
        if (data != null) {
            envelope.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        }
        return envelope.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("application/json") ? "; charset=UTF-8" : ""));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
