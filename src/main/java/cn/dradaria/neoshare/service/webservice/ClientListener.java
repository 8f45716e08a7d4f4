package cn.dradaria.neoshare.service.webservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * Accepts the local web server's connections one at a time. Each request's query string (the
 * "key=value&..." part of "GET /?feed_id=1 HTTP/1.1") goes to {@link WebServer#handleRequest},
 * and the client gets an empty 200 reply.
 */
class ClientListener extends Thread {

    private final ServerSocket serverSocket;
    private final WebServer server;
    private volatile boolean closed;

    ClientListener(ServerSocket serverSocket, WebServer server) {
        super("WebServer-ClientListener");
        this.serverSocket = serverSocket;
        this.server = server;
    }

    @Override
    public void run() {
        while (!closed && serverSocket != null && serverSocket.isBound()) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                String query = readQuery(socket);
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                out.flush();
                server.handleRequest(query);
            } catch (IOException e) {
                if (closed) {
                    return;
                }
            } catch (IllegalArgumentException e) {
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    static String queryOf(String requestLine) throws UnsupportedEncodingException {
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            return null;
        }
        int mark = parts[1].indexOf('?');
        return mark < 0 ? null : URLDecoder.decode(parts[1].substring(mark + 1), "UTF-8");
    }

    private static String readQuery(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        return queryOf(reader.readLine());
    }

    void close() {
        closed = true;
        interrupt();
    }
}
