/*
 * Reports a finished transfer as a success flag plus a message.
 */
package cn.dradaria.trafficcontrol.ipc;

public interface TransferCallback {
    void onResult(boolean success, String message);
}
