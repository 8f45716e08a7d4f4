package com.welvilio.common;

/**
 * The protocol types and error ids of the agent's network results. Types: 1 http, 2 https, 3 h2c,
 * 4 h2, 5 ws, 6 wss (7, any other, is set by the collector).
 */
public final class ProtocolUtils {

    private ProtocolUtils() {
    }

    /** 2 for an https URL, else 1 (plain HTTP/1, also when the URL is not known). */
    public static int getHttpProtocol(String url) {
        return url != null && url.startsWith("https://") ? 2 : 1;
    }

    /** 4 for HTTP/2 over TLS (an h2 or https URL), else 3. */
    public static int getHttp2Protocol(String url) {
        return url != null && (url.startsWith("h2://") || url.startsWith("https://")) ? 4 : 3;
    }

    /** 6 for a wss URL, else 5. */
    public static int getWebSocketProtocol(String url) {
        return url != null && url.startsWith("wss://") ? 6 : 5;
    }

    /**
     * The error id of a result: no code (0) and an unknown one (below 0) stay as they are, any
     * other code is reported under {@code errorId}, the code itself going to the sub error id.
     */
    public static int getErrorId(int code, int errorId) {
        return code <= 0 ? code : errorId;
    }
}
