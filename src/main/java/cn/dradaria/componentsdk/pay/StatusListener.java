package cn.dradaria.componentsdk.pay;

/**
 * Told the result code of a task's request once it ends (0 when it succeeded).
 */
interface StatusListener {

    void onStatusChanged(int taskid, int status);
}
