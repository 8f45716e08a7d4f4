package cn.dradaria.componentsdk.pay;

/**
 * The listeners of one task's request, with the task id that they check.
 */
public class RequestCallback {

    final int taskId;
    final ErrorListener errorListener;
    final HttpStatusListener httpStatusListener;
    final StatusListener statusListener;

    RequestCallback(int taskId, ErrorListener errorListener, HttpStatusListener httpStatusListener,
                    StatusListener statusListener) {
        this.taskId = taskId;
        this.errorListener = errorListener;
        this.httpStatusListener = httpStatusListener;
        this.statusListener = statusListener;
    }
}
