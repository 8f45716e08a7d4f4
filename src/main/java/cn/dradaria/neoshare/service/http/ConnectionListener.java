/*
 * Callbacks that mark the start and finish of a connection.
 */
package cn.dradaria.neoshare.service.http;

public interface ConnectionListener {
    void onStart();

    void onFinish();
}
