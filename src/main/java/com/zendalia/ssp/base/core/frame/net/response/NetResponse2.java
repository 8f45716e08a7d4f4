package com.zendalia.ssp.base.core.frame.net.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 一次 HTTP 请求的响应.
 */
public class NetResponse2 {
    private final HttpURLConnection connection;
    private String content;

    public NetResponse2(HttpURLConnection connection) {
        this.connection = connection;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public int getStatusCode() {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    public long getContentLength() {
        String length = connection.getHeaderField("Content-Length");
        try {
            return length == null ? -1 : Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public InputStream getInputStream() {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            return connection.getErrorStream();
        }
    }

    /**
     * 响应体 (UTF-8), 读取一次后缓存.
     */
    public synchronized String getContent() throws IOException {
        if (content == null) {
            InputStream in = getInputStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            try {
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            content = out.toString("UTF-8");
        }
        return content;
    }

    public void close() {
        connection.disconnect();
    }
}
