package cn.dradaria.neoshare.service.request;

/**
 * An answer of the app's API as the older screens read it: its code ("0" for success, else the
 * server's error code) and the data parsed from it.
 */
public class RequestResult {

    private final String code;

    private final Object data;

    public RequestResult(String code, Object data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
