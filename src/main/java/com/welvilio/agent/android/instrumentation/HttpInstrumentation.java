package com.welvilio.agent.android.instrumentation;

import com.welvilio.url.UrlRecorder;

import java.net.URLConnection;

/** The woven-in URL connections: records the connection's URL and hands back the connection. */
public class HttpInstrumentation {

    public static URLConnection openConnection(URLConnection connection) {
        UrlRecorder.getInstance().record(connection.getURL().toString());
        return connection;
    }
}
