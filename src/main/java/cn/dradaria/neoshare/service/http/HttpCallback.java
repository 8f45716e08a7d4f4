package cn.dradaria.neoshare.service.http;

/**
 * Result of a request named by its request type: whether it succeeded, failed on the server or
 * could not reach it, with the request, the reply data and the server's error code.
 */
public interface HttpCallback {

    enum ResultType {
        SUCCESS, FAIL, NETWORK
    }

    void onResult(ResultType resultType, String requestType, String requestStr, String data,
            String errorCode);
}
