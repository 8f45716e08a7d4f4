/*
 * Passes a failure to the owning PayTask2's payListener with a null result. It ignores errors from
 * other task ids and an error code of 0.
 */
package cn.dradaria.componentsdk.pay;

/**
 * Error listener of the owner's request.
 *
 */
class OrderErrorListener implements ErrorListener {

    final PayTask2 owner;

    OrderErrorListener(PayTask2 owner) {
        this.owner = owner;
    }

    @Override
    public void onError(int taskid, int error, Exception e) {
        if (taskid == owner.taskId && error != 0) {
            owner.deliverResult(owner.payListener,
                    error, null);
        }
    }
}
