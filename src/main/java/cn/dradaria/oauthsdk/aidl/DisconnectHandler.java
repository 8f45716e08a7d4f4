package cn.dradaria.oauthsdk.aidl;

/**
 * Lets the idle timer close a service connection once no request is queued or running.
 */
interface DisconnectHandler {

    void disconnect();

    boolean isConnectionFree();
}
