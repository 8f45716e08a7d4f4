package com.welvilio.agent.android.instrumentation;

import java.net.URLConnection;

/** The woven-in URL connections: hands back the connection it is given. */
public class HttpInstrumentation {

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
