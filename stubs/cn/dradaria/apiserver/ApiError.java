package cn.dradaria.apiserver;

/**
 * Part of the stand-in for the app's content API server: an error answer, sent as the envelope
 * {"code":code,"message":message}.
 */
public class ApiError extends Exception {

    final String code;

    public ApiError(String code, String message) {
        super(message);
        this.code = code;
    }
}
