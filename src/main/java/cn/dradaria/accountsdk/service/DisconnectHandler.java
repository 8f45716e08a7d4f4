/*
 * Lets the idle timer test the connection for idleness and close it.
 */
package cn.dradaria.accountsdk.service;

interface DisconnectHandler {

    void disconnect();

    boolean isConnectionFree();
}
