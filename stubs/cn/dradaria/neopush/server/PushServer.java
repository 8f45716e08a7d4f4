/*
 * Stand-in for the NeoPush servers, which cannot be had: a small server on 127.0.0.1 that speaks
 * enough of the push protocol for a client to get a ticket, connect, register and receive a
 * message. It serves the device report (strategy URL) over HTTPS, answering with a ticket signed
 * for the app, and the long connection over TLS: login (checked against the ticket it issued),
 * set-device, register, activate, alias and ping, and it publishes messages to a connected
 * package. Its certificate is made at start with the JDK's keytool (IP 127.0.0.1) and is trusted
 * through trustStorePath().
 */
package cn.dradaria.neopush.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class PushServer {
    private static final String PASSWORD = "neopush";

    /** A packet the server received: its type and its length-prefixed strings, in order. */
    public static final class Received {
        public final int type;
        public final byte[] body;

        Received(int type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private static final class App {
        final String appId;
        final String appKey;

        App(String appId, String appKey) {
            this.appId = appId;
            this.appKey = appKey;
        }
    }

    private final Map<String, App> appsByPackage = new ConcurrentHashMap<>();
    private final Map<String, String> ticketPackages = new ConcurrentHashMap<>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    /** Registered packages: package → reg id, alias and topics as the client sent them. */
    private final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    /** Message ids, unique across the servers a process starts, as the client keeps the ids it has seen. */
    private static final AtomicLong messageIds = new AtomicLong(1000);
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private File keyStore;
    private SSLContext ssl;
    private HttpsServer https;
    private SSLServerSocket socket;

    /** Lets a package of this app id and key get tickets. */
    public void addApp(String packageName, String appId, String appKey) {
        appsByPackage.put(packageName, new App(appId, appKey));
    }

    public void start() throws Exception {
        keyStore = File.createTempFile("neopush-server", ".p12");
        keyStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
                "-alias", "push", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress local = InetAddress.getByName("127.0.0.1");
        socket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 50, local);
        workers.execute(this::acceptLoop);

        https = HttpsServer.create(new InetSocketAddress(local, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/strategy", exchange -> {
            String answer = issueTicket(form(exchange.getRequestBody()));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer.startsWith("{") ? 200 : 403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        https.setExecutor(workers);
        https.start();
    }

    public void stop() {
        if (https != null) {
            https.stop(0);
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Connection c : connections.values()) {
            c.close();
        }
        workers.shutdownNow();
        if (keyStore != null) {
            keyStore.delete();
        }
    }

    /** The base URL that the client's push settings point at ({@code neopush.base}). */
    public String baseUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    /** A PKCS12 trust store (password "neopush") holding the server's certificate. */
    public String trustStorePath() {
        return keyStore.getPath();
    }

    public String trustStorePassword() {
        return PASSWORD;
    }

    /** An SSL context that trusts this server. */
    public SSLContext clientContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    public Map<String, String> registration(String packageName) {
        return registrations.get(packageName);
    }

    /** The package's registration when it was registered with this reg id, else null. */
    private Map<String, String> registered(String packageName, String regId) {
        Map<String, String> reg = registrations.get(packageName);
        return reg != null && regId != null && regId.equals(reg.get("reg_id")) ? reg : null;
    }

    /** Ends every ticket issued so far, as their expiry does: a login with one is refused. */
    public void expireTickets() {
        ticketPackages.clear();
    }

    public boolean isConnected(String packageName) {
        return connections.containsKey(packageName);
    }

    /** Sends a message (qos 2) to the connected package; returns its id, or -1 when it is not connected. */
    public long publish(String packageName, int type, String title, String description, String content, String extra)
            throws IOException {
        Connection c = connections.get(packageName);
        if (c == null) {
            return -1;
        }
        long id = messageIds.incrementAndGet();
        Body b = new Body();
        b.out.writeByte(1);
        b.out.writeByte(2 << 5);
        b.out.writeLong(id);
        b.string(packageName);
        b.out.writeByte(type);
        b.string(title);
        b.string(description);
        b.string(content);
        b.out.writeByte((int) (id & 0x7f));
        b.out.writeByte(0);
        b.out.writeByte(0);
        // start and end in seconds: shown now, kept a day; the client reads the third as a random delay (none)
        long now = System.currentTimeMillis() / 1000;
        b.out.writeLong(now);
        b.out.writeLong(now + 24 * 3600);
        b.out.writeLong(0);
        b.string(extra);
        c.send(7, b);
        return id;
    }

    // ---- the device report: checks the app's signature and answers a ticket ----

    private String issueTicket(Map<String, String> form) {
        String pkg = form.get("package");
        App app = pkg == null ? null : appsByPackage.get(pkg);
        if (app == null) {
            return "unknown package";
        }
        String signed = "appid=" + app.appId + "&package=" + pkg + "&time=" + form.get("time");
        if (!hmacSha1(signed, app.appKey).equals(form.get("sign"))) {
            return "bad signature";
        }
        String ticket = UUID.randomUUID().toString();
        ticketPackages.put(ticket, pkg);
        return "{\"code\":0,\"message\":\"\",\"response\":{\"list\":[{\"host\":\"127.0.0.1\",\"port\":"
                + socket.getLocalPort() + "}],\"ticket\":\"" + ticket + "\",\"expires_in\":3600}}";
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static String hmacSha1(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the long connection ----

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                workers.execute(() -> new Connection(client).run());
            } catch (IOException e) {
                return;
            }
        }
    }

    private static final class Body {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        void string(String s) throws IOException {
            byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
            out.writeShort(b.length);
            out.write(b);
        }
    }

    private static String string(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return b.length == 0 ? null : new String(b, StandardCharsets.UTF_8);
    }

    private final class Connection {
        private final Socket client;
        private String packageName;

        Connection(Socket client) {
            this.client = client;
        }

        synchronized void send(int type, Body body) throws IOException {
            byte[] b = body.bytes.toByteArray();
            OutputStream out = client.getOutputStream();
            out.write(new byte[] {(byte) (type << 2), (byte) (b.length >> 16), (byte) (b.length >> 8), (byte) b.length});
            out.write(b);
            out.flush();
        }

        void close() {
            try {
                client.close();
            } catch (IOException ignored) {
                // gone already
            }
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(client.getInputStream());
                while (true) {
                    int first = in.readUnsignedByte();
                    int length = (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
                    byte[] body = new byte[length];
                    in.readFully(body);
                    int type = (first >> 2) & 0x3f;
                    received.add(new Received(type, body));
                    answer(type, new DataInputStream(new java.io.ByteArrayInputStream(body)));
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                if (packageName != null) {
                    connections.remove(packageName, this);
                }
                close();
            }
        }

        private void answer(int type, DataInputStream in) throws IOException {
            Body reply = new Body();
            switch (type) {
                case 1: { // login: flag, version, package, ticket, device id, ...
                    in.readByte();
                    in.readByte();
                    String pkg = string(in);
                    String ticket = string(in);
                    String ticketPackage = ticket == null ? null : ticketPackages.get(ticket);
                    App app = ticketPackage == null ? null : appsByPackage.get(ticketPackage);
                    if (app == null) {
                        reply.out.writeByte(12); // ticket refused
                        send(2, reply);
                        return;
                    }
                    packageName = ticketPackage;
                    connections.put(ticketPackage, this);
                    reply.out.writeByte(0);
                    reply.string(hmacSha1("appid=" + app.appId + "&package=" + pkg + "&ticket=" + ticket, app.appKey));
                    send(2, reply);
                    return;
                }
                case 3: // ping
                    send(4, reply);
                    return;
                case 5: // set device
                    reply.out.writeByte(0);
                    send(6, reply);
                    return;
                case 20: { // register: package, reg id, alias, topics
                    String pkg = string(in);
                    Map<String, String> reg = new HashMap<>();
                    reg.put("reg_id", string(in));
                    reg.put("alias", string(in));
                    reg.put("topics", string(in));
                    registrations.put(pkg, reg);
                    reply.out.writeByte(0);
                    reply.string(pkg);
                    send(21, reply);
                    return;
                }
                case 24: { // activate: package, reg id
                    String pkg = string(in);
                    String regId = string(in);
                    reply.out.writeByte(registered(pkg, regId) != null ? 0 : 8);
                    reply.string(pkg);
                    send(25, reply);
                    return;
                }
                case 18: { // set alias: request id, package, reg id, alias
                    int requestId = in.readByte();
                    String pkg = string(in);
                    String regId = string(in);
                    String alias = string(in);
                    Map<String, String> reg = registered(pkg, regId);
                    if (reg != null) {
                        reg.put("alias", alias);
                    }
                    reply.out.writeByte(reg != null ? 0 : 8);
                    reply.out.writeByte(requestId);
                    reply.string(pkg);
                    send(19, reply);
                    return;
                }
                default:
                    // acknowledgements (8, 9, 11) and other commands are only kept in received()
            }
        }
    }
}
