package cn.dradaria.neoshare.service.http;

/**
 * The outcome of a parsed reply: its result code (1 for success), the parsed object, if any, and
 * the server's message.
 */
public class HttpRequest {
    private final int code;
    private final Object payload;
    private final String message;

    public HttpRequest(int code, Object payload, String message) {
        this.code = code;
        this.payload = payload;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public int getResultCode() {
        return code;
    }

    public Object getPayload() {
        return payload;
    }

    public String getMessage() {
        return message;
    }
}
