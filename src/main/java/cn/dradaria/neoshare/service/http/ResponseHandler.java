/*
 * Receives a response body as raw text before any parsing.
 */
package cn.dradaria.neoshare.service.http;

public interface ResponseHandler {
    void onRawResponse(String responseText);
}
