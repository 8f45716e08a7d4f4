/*
 * Receives a request's raw response text or its error, each with the task tag.
 */
package cn.dradaria.neoshare.service.http;

public interface RequestCallback {
    void onSuccess(String responseText, String task);

    void onError(RequestException e, String task);
}
