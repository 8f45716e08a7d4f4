package cn.dradaria.componentsdk.pay;

/**
 * Told the HTTP status of a task's request.
 */
interface HttpStatusListener {

    void onHttpStatus(int taskid, int status);
}
