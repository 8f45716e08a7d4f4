package cn.dradaria.componentsdk.pay;

/**
 * Told when a request of a task fails: 122 when there is no network, 110 when it cannot connect
 * or read.
 */
interface ErrorListener {

    void onError(int taskid, int error, Exception e);
}
